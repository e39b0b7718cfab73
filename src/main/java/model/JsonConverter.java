/*
 * Turns a JSONObject into plain Java collections, recursively: objects become HashMaps, arrays
 * become ArrayLists, JSON null becomes Java null, and every other value passes through unchanged.
 */
package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns JSON into maps, lists and plain values.
 */
public final class JsonConverter {

    private JsonConverter() {
    }

    public static Map<String, Object> fromJson(JSONObject json) {
        // A null object gives null rather than an empty map.
        if (json == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJsonValue(json.opt(key)));
        }
        return map;
    }

    private static Object fromJsonValue(Object value) {
        if (value instanceof JSONObject) {
            return fromJson((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.opt(i)));
            }
            return list;
        }
        // For example, {"a":[1,null,{"b":true}]} becomes a map whose "a" is the list [1, null,
        // {b=true}].
        return value == JSONObject.NULL ? null : value;
    }
}
