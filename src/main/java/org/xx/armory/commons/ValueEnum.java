package org.xx.armory.commons;

/**
 * An enum whose constants carry a number.
 */
public interface ValueEnum {

    /**
     * 返回枚举的数值
     *
     * @return 枚举的数值
     */
    int value();

    /**
     * 返回枚举的数值，扩展为长整型，用于枚举比特合集
     *
     * @return 枚举的数值
     */
    default long longValue() {

        return value();
    }
}
