/*
 * Wraps one Gson instance to map JSON text, and maps of values, to model classes and back. The map
 * overload first converts the map into a JSON tree and then binds that tree to the class. parse
 * simply delegates to the class-based fromJson.
 */
package com.android.tools;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads and writes the JSON models with Gson; a model's field names are its JSON keys.
 */
public final class JsonParser {
    /**
     * Gson instances are thread-safe, so one instance serves every call.
     */
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    /**
     * Taking a Type lets generic targets such as List<IdChange> keep their element type, which a
     * Class object cannot carry.
     */
    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    /**
     * Fills a model from a map of string values; Gson turns "5" into an int field and "true"
     * into a boolean one.
     */
    public <T> T fromJson(Map<String, ?> map, Class<T> cls) {
        return gson.fromJson(gson.toJsonTree(map), cls);
    }

    public <T> T parse(String json, Class<T> cls) {
        return fromJson(json, cls);
    }

    public String toJson(Object src) {
        return gson.toJson(src);
    }
}
