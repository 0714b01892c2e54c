// Stand-in for the data-fixer library's DataFixer: the schemas by version key.
package com.mojang.datafixers;

import com.mojang.datafixers.schemas.Schema;

import java.util.TreeMap;

public final class DataFixer {
    private final TreeMap<Integer, Schema> schemas = new TreeMap<>();

    public DataFixer add(Schema schema) {
        schemas.put(schema.getVersionKey(), schema);
        return this;
    }

    /** The schema in force at the key: the one registered at it or the latest before it. */
    public Schema getSchema(int key) {
        var entry = schemas.floorEntry(key);
        if (entry == null) throw new IllegalArgumentException("no schema at or before " + key);
        return entry.getValue();
    }
}
