package com.albeto.sdk.internalimpl;

/**
 * Long类型哈希值的内部工具类。
 */
public abstract class LongHashUtils {

    /**
     * 合并Long哈希值到总哈希值中
     *
     * @param value        要合并的Long值
     * @param total        当前总哈希值
     * @param multiplier   乘数
     * @return             合并后的哈希值
     */
    public static int hashCombine(long value, int total, int multiplier) {
        // Adds, then multiplies, and int overflow wraps silently. For example, value 5, total 1
        // and multiplier 31 give 186.
        return (Long.hashCode(value) + total) * multiplier;
    }
}
