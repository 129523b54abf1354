package com.android.tools;

import java.util.HashMap;
import java.util.Map;

public class JsonObject {
    /**
     * A sentinel value used to explicitly define a name with no value.
     */
    public static final Object NULL = new Object() {
        @Override public boolean equals(Object o) {
            return o == this || o == null;
        }
        @Override public String toString() {
            return "null";
        }
    };

    /**
     * Only a Double -0.0 equals this, so a Float -0f is not written as "-0".
     */
    private static final Double NEGATIVE_ZERO = -0d;

    /*
     * 用来hash的map
     */
    private final Map<String, Object> map;

    /**
     * Creates a {@code JSONObject} with no name/value mappings.
     */
    public JsonObject() {
        map = new HashMap<String, Object>();
    }

    /**
     * Creates a new {@code JSONObject} with name/value mappings from the next
     * object in the tokener.
     *
     * @param readFrom a tokenizer whose nextValue() method will yield a JSONObject.
     * @throws JsonException if the parse fails or doesn't yield a JSONObject.
     */
    public JsonObject(JsonTokener readFrom) throws JsonException {
        // 先解析成临时的JsonObject，再取用其map
        Object object = readFrom.nextValue();
        if (object instanceof JsonObject) {
            // The parsed object's map is taken by reference, not copied.
            this.map = ((JsonObject) object).map;
        } else {
            throw JsonUtil.typeMismatch(object, "JSONObject");
        }
    }

    /**
     * Creates a new {@code JSONObject} with values from the given JSON string.
     *
     * @param json A string formatted as a JSON object.
     * @throws JsonException if the parse fails or doesn't yield a {@code JSONObject}.
     */
    public JsonObject(String json) throws JsonException {
        this(new JsonTokener(json));
    }

    /**
     * 将一个number实例转化成字符串
     * @param number
     * @return string
     * @throws JsonException
     */
    public static String numberToString(Number number) throws JsonException {
        // The value goes through JsonUtil.checkDouble before any formatting.
        if (number == null) {
            throw new JsonException("Number must be non-null");
        }

        double doubleValue = number.doubleValue();
        JsonUtil.checkDouble(doubleValue);

        // negative zero is written as "-0" instead of "-0.0"
        if (number.equals(NEGATIVE_ZERO)) {
            return "-0";
        }

        long longValue = number.longValue();
        // Whole values drop the fraction, so 3.0 gives "3" while 2.5 keeps "2.5".
        if (doubleValue == longValue) {
            return Long.toString(longValue);
        }

        return number.toString();
    }

    /**
     * 以double形式返回该指定名称对应的数据，
     * 转化失败或不存在则抛异常。
     */
    public double getDouble(String name) throws JsonException {
        Object object = get(name);
        Double result = JsonUtil.toDouble(object);
        if (result == null) {
            throw JsonUtil.typeMismatch(name, object, "double");
        }
        return result;
    }

    /**
     * 以int形式返回该指定名称对应的数据，
     * 转化失败或不存在则抛异常
     * 如果需要类似的默认函数，可以参考{@code optInt(String, int)}
     */
    public int getInt(String name) throws JsonException {
        Object object = get(name);
        Integer result = JsonUtil.toInteger(object);
        if (result == null) {
            throw JsonUtil.typeMismatch(name, object, "int");
        }
        return result;
    }

    /**
     * Returns the value mapped by {@code name} if it exists and is an int or
     * can be coerced to an int, or {@code fallback} otherwise.
     *
     * @param name the name of the property
     * @param fallback a fallback value
     * @return an int value
     */
    public int optInt(String name, int fallback) {
        Object object = opt(name);
        Integer result = JsonUtil.toInteger(object);
        return result != null ? result : fallback;
    }

    /**
     * Returns the value mapped by {@code name} if it exists and is a long or
     * can be coerced to a long. Throws otherwise.
     *
     * @throws JsonException if no such mapping exists.
     */
    public long getLong(String name) throws JsonException {
        Object object = get(name);
        Long result = JsonUtil.toLong(object);
        if (result == null) {
            throw JsonUtil.typeMismatch(name, object, "long");
        }
        return result;
    }

    /**
     * Returns the value mapped by {@code name} if it exists and is a {@code
     * JSONArray}, or null otherwise.
     */
    public JsonArray optJsonArray(String name) {
        Object object = opt(name);
        return object instanceof JsonArray ? (JsonArray) object : null;
    }

    /**
     * Returns the value mapped by {@code name} if it exists and is a {@code
     * JSONObject}. Throws otherwise.
     *
     * @throws JsonException if the mapping doesn't exist or is not a {@code JSONObject}.
     */
    public JsonObject getJsonObject(String name) throws JsonException {
        Object object = get(name);
        if (object instanceof JsonObject) {
            return (JsonObject) object;
        }
        throw JsonUtil.typeMismatch(name, object, "JSONObject");
    }

    /**
     * 以name,value的形式存储在map里面
     * @throws JsonException name为null时
     */
    public JsonObject put(String name, int value) throws JsonException {
        map.put(checkName(name), value);
        return this;
    }

    /**
     * Maps {@code name} to {@code value}, clobbering any existing name/value
     * mapping with the same name.
     *
     * @return this object.
     */
    public JsonObject put(String name, long value) throws JsonException {
        map.put(checkName(name), value);
        return this;
    }

    /**
     * Maps {@code name} to {@code value}, clobbering any existing name/value
     * mapping with the same name. If the value is {@code null}, any existing
     * mapping for {@code name} is removed.
     *
     * @param value a {@link JsonObject}, {@link JsonArray}, String, Boolean,
     *     Integer, Long, Double, {@link #NULL}, or {@code null}. May not be
     *     {@link Double#isNaN() NaNs} or {@link Double#isInfinite()
     *     infinities}.
     * @return this object.
     */
    public JsonObject put(String name, Object value) throws JsonException {
        if (value == null) {
            // A null value removes the mapping without checking the name, so a null name with a
            // null value returns without throwing.
            map.remove(name);
            return this;
        }
        if (value instanceof Number) {
            // checks all Numbers, not just floats & doubles
            JsonUtil.checkDouble(((Number) value).doubleValue());
        }
        map.put(checkName(name), value);
        return this;
    }

    /**
     * Equivalent to {@code put(name, value)} when both arguments are non-null;
     * does nothing otherwise.
     */
    public JsonObject putOpt(String name, Object value) throws JsonException {
        // A null name is ignored here, where put would throw.
        if (name == null || value == null) {
            return this;
        }
        return put(name, value);
    }

    /**
     * 设置一个name,value的boolean映射
     * @throws JsonException name为null时
     */
    public JsonObject put(String name, boolean value) throws JsonException {
        map.put(checkName(name), value);
        return this;
    }

    /**
     * 根据name获取value，不存在则抛异常
     */
    public Object get(String name) throws JsonException {
        Object result = map.get(name);
        // put never stores a Java null, so null here means absent. A stored NULL sentinel is
        // returned, not thrown.
        if (result == null) {
            throw new JsonException("No value for " + name);
        }
        return result;
    }

    /**
     * Invokes prerequisites for setters.
     */
    String checkName(String name) throws JsonException {
        if (name == null) {
            throw new JsonException("Names must be non-null");
        }
        return name;
    }

    /**
     * 根据name获取其对应的值，获取不到的话，采用defaultValue作为默认值
     */
    public String optString(String name, String defaultValue) {
        String result = JsonUtil.toString(opt(name));
        return result != null ? result : defaultValue;
    }

    void write(JsonStringer stringer) throws JsonException {
        stringer.object();
        // Keys are written in HashMap iteration order, not insertion order.
        for (Map.Entry<String, Object> entry : this.map.entrySet()) {
            stringer.key(entry.getKey()).value(entry.getValue());
        }
        stringer.endObject();
    }

    /**
     * Encodes this object as a compact JSON string, such as:
     * <pre>{"query":"Pizza","locations":[94043,90210]}</pre>
     */
    @Override public String toString() {
        try {
            JsonStringer stringer = new JsonStringer();
            write(stringer);
            return stringer.toString();
        } catch (JsonException e) {
            // Returns null, not a string, if writing fails.
            return null;
        }
    }


    /**
     * Equivalent to {@code optBoolean(name, false)}.
     */
    public boolean optBoolean(String name) {
        return optBoolean(name, false);
    }

    /**
     * 获取name对应的boolean值，获取不到的话，采用defaultValue作为默认值
     */
    public boolean optBoolean(String name, boolean defaultValue) {
        Boolean result = JsonUtil.toBoolean(opt(name));
        return result != null ? result : defaultValue;
    }


    /**
     * Equivalent to {@code optString(name, "")}.
     */
    public String optString(String name) {
        return optString(name, "");
    }

    /**
     * Returns the value mapped by {@code name} if it exists and is a {@code
     * JSONObject}, or null otherwise.
     */
    public JsonObject optJsonObject(String name) {
        Object object = opt(name);
        return object instanceof JsonObject ? (JsonObject) object : null;
    }

    public Object opt(String name) {
        // Returns null when the name is absent, and the NULL sentinel when it was stored
        // explicitly.
        return map.get(name);
    }

    /**
     * Returns the value mapped by {@code name} if it exists, coercing it if
     * necessary. Throws otherwise.
     *
     * @throws JsonException if no such mapping exists.
     */
    public String getString(String name) throws JsonException {
        Object object = get(name);
        String result = JsonUtil.toString(object);
        if (result == null) {
            throw JsonUtil.typeMismatch(name, object, "String");
        }
        return result;
    }
}
