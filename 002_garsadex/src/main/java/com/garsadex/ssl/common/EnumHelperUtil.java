package com.garsadex.ssl.common;

import java.lang.reflect.Field;

/**
 * Looks up enum constants by the value of one of their int fields.
 */
public class EnumHelperUtil {

    /**
     * @return the constant of enumClass whose field fieldName holds code, or null when none does
     */
    public static <T extends Enum<T>> T getByIntegerCode(Class<T> enumClass, String fieldName, int code) {
        try {
            Field field = enumClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            for (T constant : enumClass.getEnumConstants()) {
                if (field.getInt(constant) == code) {
                    return constant;
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException(enumClass.getName() + " has no int field " + fieldName, e);
        }
        return null;
    }
}
