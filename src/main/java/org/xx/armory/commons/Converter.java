package org.xx.armory.commons;

/**
 * Conversions between values.
 */
public final class Converter {

    private Converter() {

        throw new UnsupportedOperationException();
    }

    /**
     * 根据数值查找数字型枚举
     *
     * @param clazz 枚举类型
     * @param value 数值
     * @param <T>   枚举类型
     * @return 数值为{@code value}的枚举，找不到时返回{@code null}
     */
    public static <T extends Enum<T> & ValueEnum> T toValueEnum(Class<T> clazz, int value) {

        Validators.notNull(clazz, "clazz");

        for(final T t : clazz.getEnumConstants()) {

            if(t.value() == value)
                return t;
        }

        return null;
    }
}
