/*
 * Checks numbers and converts loosely typed JSON values to Boolean, Double, Integer, Long or
 * String, giving null when a value has no such form. It also builds the exception used when a
 * typed read fails. Every method is static and keeps no state, so the conversions depend only on
 * their argument.
 */
package com.android.tools;

/**
 * Static checks and coercions shared by JsonObject, JsonArray and JsonStringer.
 */
public class JsonUtil {

    /**
     * NaN and infinities have no JSON form.
     */
    static double checkDouble(double d) throws JsonException {
        if (Double.isInfinite(d) || Double.isNaN(d)) {
            throw new JsonException("Forbidden numeric value: " + d);
        }
        return d;
    }

    /**
     * Only a Boolean, or the text "true" or "false" in any letter case, converts. So "TRUE" gives
     * true, while "1", "yes", "" and null all give null.
     */
    static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            String stringValue = (String) value;
            if ("true".equalsIgnoreCase(stringValue)) {
                return true;
            } else if ("false".equalsIgnoreCase(stringValue)) {
                return false;
            }
        }
        return null;
    }

    /**
     * Double.valueOf also accepts "NaN" and "Infinity" with an optional sign, so a value returned
     * from here can still fail checkDouble.
     */
    static Double toDouble(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    /**
     * A string goes through a double and a truncating cast: "3.9" gives 3, "-3.9" gives -3, "1e3"
     * gives 1000, and "1e10" saturates at Integer.MAX_VALUE. A Long takes intValue, which keeps
     * only the low 32 bits, so 4294967297 gives 1.
     */
    static Integer toInteger(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    /**
     * Strings take the same route as in toInteger: "2.5" gives 2, and text beyond the long range
     * saturates at Long.MAX_VALUE or Long.MIN_VALUE.
     */
    static Long toLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            try {
                return (long) Double.parseDouble((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    /**
     * Any non-null value becomes its String.valueOf text, so only null gives null here.
     */
    static String toString(Object value) {
        if (value instanceof String) {
            return (String) value;
        } else if (value != null) {
            return String.valueOf(value);
        }
        return null;
    }

    /**
     * The exception is returned rather than thrown, so the caller writes throw typeMismatch(...).
     * A null actual gets a shorter message that names only the position.
     */
    public static JsonException typeMismatch(Object indexOrName, Object actual,
            String requiredType) {
        if (actual == null) {
            return new JsonException("Value at " + indexOrName + " is null.");
        }
        return new JsonException("Value " + actual + " at " + indexOrName
                + " of type " + actual.getClass().getName()
                + " cannot be converted to " + requiredType);
    }

    public static JsonException typeMismatch(Object actual, String requiredType) {
        if (actual == null) {
            return new JsonException("Value is null.");
        }
        return new JsonException("Value " + actual
                + " of type " + actual.getClass().getName()
                + " cannot be converted to " + requiredType);
    }
}
