/*
 * Holds an ordered list of raw values and gives checked access by index. The string constructor
 * parses the text with JsonTokener and takes over the parsed array's list. The get-style accessors
 * throw JsonException on a bad index, a null or a wrong type, while optJsonObject returns null
 * instead. For output, write streams each element into a JsonStringer, and toString wraps write.
 */
package com.android.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of JSON values, the array counterpart of JsonObject.
 */
public class JsonArray {

    private final List<Object> values;

    public JsonArray() {
        values = new ArrayList<Object>();
    }

    /**
     * Creates a new {@code JsonArray} with values from the given JSON string.
     *
     * @throws JsonException if the parse fails or doesn't yield a {@code JsonArray}.
     */
    public JsonArray(String json) throws JsonException {
        Object object = new JsonTokener(json).nextValue();
        if (object instanceof JsonArray) {
            // The list of the array just parsed is taken over directly instead of copied; that
            // temporary array is discarded afterwards.
            values = ((JsonArray) object).values;
        } else {
            throw JsonUtil.typeMismatch(object, "JSONArray");
        }
    }

    public int length() {
        return values.size();
    }

    /**
     * Appends {@code value} to the end of this array.
     */
    public JsonArray put(Object value) {
        // Any object is accepted, including Java null; a null element later makes get fail, and
        // the stringer writes it as null.
        values.add(value);
        return this;
    }

    /**
     * Shared check for the typed getters: it rejects an index outside [0, size) and a stored Java
     * null. For example, with 3 values, index 3 fails with "Index 3 out of range [0..3)".
     */
    private Object get(int index) throws JsonException {
        if (index < 0 || index >= values.size()) {
            throw new JsonException("Index " + index + " out of range [0.." + values.size() + ")");
        }
        Object value = values.get(index);
        if (value == null) {
            throw new JsonException("Value at " + index + " is null.");
        }
        return value;
    }

    public int getInt(int index) throws JsonException {
        Object object = get(index);
        // The conversion is left to JsonUtil.toInteger, and a null result means the value could
        // not be read as an int.
        Integer result = JsonUtil.toInteger(object);
        if (result == null) {
            throw JsonUtil.typeMismatch(index, object, "int");
        }
        return result;
    }

    public JsonObject getJsonObject(int index) throws JsonException {
        Object object = get(index);
        if (object instanceof JsonObject) {
            return (JsonObject) object;
        }
        throw JsonUtil.typeMismatch(index, object, "JSONObject");
    }

    /**
     * Returns the value at {@code index} if it exists and is a JsonObject, or null otherwise.
     */
    public JsonObject optJsonObject(int index) {
        // An out-of-range index is treated like a value of the wrong type, so this method never
        // throws.
        Object object = index >= 0 && index < values.size() ? values.get(index) : null;
        return object instanceof JsonObject ? (JsonObject) object : null;
    }

    void write(JsonStringer stringer) throws JsonException {
        stringer.array();
        for (Object value : values) {
            stringer.value(value);
        }
        stringer.endArray();
    }

    @Override public String toString() {
        try {
            JsonStringer stringer = new JsonStringer();
            write(stringer);
            return stringer.toString();
        } catch (JsonException e) {
            // A JsonException while writing makes toString return null instead of throwing.
            return null;
        }
    }
}
