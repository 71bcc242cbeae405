/*
 * Appends a segment and delimiter, returning all builder text: "a," plus "b" and ',' gives "a,b,".
 */
package com.albeto.sdk.internalimpl;

public abstract class StringAppender {
    public static String appendSegment(StringBuilder sb, String segment, char delimiter) {
        return sb.append(segment).append(delimiter).toString();
    }
}
