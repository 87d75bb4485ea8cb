package cz.dorvezo.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.Json;

/**
 * Conversions of loosely typed values: Json values, attributes, arrays.
 */
public final class Types {

    public interface Fn<S, D> {
        D apply(S value);
    }

    private Types() {
    }

    /**
     * @return the value as a boolean: a Boolean, a number (non-zero is true) or the text
     * "true"/"1"/"false"/"0"; {@code def} for null and anything else
     */
    public static boolean toBool(@Nullable Object value, boolean def) {
        value = unwrap(value);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true") || text.equals("1")) {
                return true;
            }
            if (text.equalsIgnoreCase("false") || text.equals("0")) {
                return false;
            }
        }
        return def;
    }

    @Nullable
    public static String toString(@Nullable Object value) {
        value = unwrap(value);
        return value == null ? null : value.toString();
    }

    @Nullable
    public static String getString(@Nullable Json value) {
        return value == null ? null : value.asString();
    }

    /**
     * Maps each element of {@code src} into {@code dst}.
     *
     * @return {@code dst}
     */
    @NonNull
    public static <S, D> D[] convert(@NonNull S[] src, @NonNull D[] dst, @NonNull Fn<? super S, ? extends D> fn) {
        for (int i = 0; i < src.length; i++) {
            dst[i] = fn.apply(src[i]);
        }
        return dst;
    }

    @Nullable
    private static Object unwrap(@Nullable Object value) {
        return value instanceof Json ? ((Json) value).value() : value;
    }
}
