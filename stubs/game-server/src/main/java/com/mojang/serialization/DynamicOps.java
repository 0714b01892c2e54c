// Stand-in for the serialization library's DynamicOps: how one data format (JSON, NBT) builds values and reads them back, so that a value can be carried from one format into another.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createList(List<T> values);

    /** A map with string keys, kept in the given order. */
    T createMap(Map<String, T> entries);

    /**
     * The value as plain Java: null for an empty value, else a String, Number, Boolean,
     * List of T or Map of String to T.
     */
    Object read(T input);

    /** Rebuilds the value in another format. */
    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> out, T input) {
        Object value = read(input);
        if (value instanceof String text) return out.createString(text);
        if (value instanceof Number number) return out.createNumeric(number);
        if (value instanceof Boolean flag) return out.createBoolean(flag);
        if (value instanceof List<?> list) {
            List<U> items = new ArrayList<>();
            for (Object item : list) items.add(convertTo(out, (T) item));
            return out.createList(items);
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, U> entries = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) entries.put((String) entry.getKey(), convertTo(out, (T) entry.getValue()));
            return out.createMap(entries);
        }
        return out.empty();
    }

    /** The entry under key when the value is a map that has it. */
    @SuppressWarnings("unchecked")
    default Optional<T> get(T input, String key) {
        return read(input) instanceof Map<?, ?> map ? Optional.ofNullable((T) map.get(key)) : Optional.empty();
    }
}
