// Stand-in for the serialization library's JsonOps: the JSON format on gson's tree.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Reads back only strings and objects, and gives null for numbers, booleans and arrays, unlike the
 * library's JsonOps, which handles those too.
 */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override public JsonElement createString(String value) { return new JsonPrimitive(value); }

    @Override public JsonElement createMap(Map<String, JsonElement> entries) {
        JsonObject object = new JsonObject();
        entries.forEach(object::add);
        return object;
    }

    @Override public Object read(JsonElement input) {
        if (input.isJsonObject()) return input.getAsJsonObject().asMap();
        return input.isJsonPrimitive() && input.getAsJsonPrimitive().isString() ? input.getAsString() : null;
    }
}
