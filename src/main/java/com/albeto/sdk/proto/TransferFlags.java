/*
 * Source-only annotation grouping three single-bit flag values (1, 2 and 4) that can be combined
 * with bitwise OR.
 */
package com.albeto.sdk.proto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Bit flag values.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface TransferFlags {
    int FLAG_1 = 1;
    int FLAG_2 = 1 << 1;
    int FLAG_4 = 1 << 2;
}
