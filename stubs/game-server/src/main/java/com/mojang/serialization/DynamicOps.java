// Stand-in for the serialization library's DynamicOps: how one data format (JSON, NBT) builds values and reads them back, so that a value can be carried from one format into another.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public interface DynamicOps<T> {
    T createString(String value);

    /** A map with string keys, kept in the given order. */
    T createMap(Map<String, T> entries);

    /** The value as plain Java: a String, a Map of String to T, or null for anything else. */
    Object read(T input);

    /** Rebuilds the value, made of strings and maps of them, in another format. */
    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> out, T input) {
        Object value = read(input);
        if (value instanceof String text) return out.createString(text);
        Map<String, U> entries = new LinkedHashMap<>();
        ((Map<String, T>) value).forEach((key, entry) -> entries.put(key, convertTo(out, entry)));
        return out.createMap(entries);
    }

    /** The entry under key when the value is a map that has it. */
    @SuppressWarnings("unchecked")
    default Optional<T> get(T input, String key) {
        return read(input) instanceof Map<?, ?> map ? Optional.ofNullable((T) map.get(key)) : Optional.empty();
    }
}
