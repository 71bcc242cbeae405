/*
 * Supplies one shared converter that adds nothing to ValueConverter.
 */
package com.albeto.sdk.internalimpl;

/**
 * Default ValueConverter subclass.
 */
public final class DefaultValueConverter extends ValueConverter {

    /**
     * Shared DefaultValueConverter instance
     */
    public static final DefaultValueConverter INSTANCE = new DefaultValueConverter();

    public DefaultValueConverter() {
        // ValueConverter ignores this int and just runs its no-argument constructor.
        super(0);
    }

}
