package com.albeto.sdk.internalimpl;

/**
 * Base class for value converters
 */
public abstract class ValueConverter {

    public ValueConverter() {}

    /**
     * The int argument is ignored; this only chains to the no-argument constructor.
     */
    public ValueConverter(int unused) {
        this();
    }

}
