package com.albeto.sdk.internalimpl;

/**
 * String类型哈希值的内部工具类。
 */
public abstract class StringHashUtils {

    /**
     * 合并String哈希值到总哈希值中
     *
     * @param value        要合并的String值
     * @param hash         当前总哈希值
     * @param multiplier   乘数
     * @return             合并后的哈希值
     */
    public static int combineHash(String value, int hash, int multiplier) {
        // A null value throws NullPointerException. For example, "a" (hash 97), hash 0 and
        // multiplier 31 give 3007.
        return (value.hashCode() + hash) * multiplier;
    }
}
