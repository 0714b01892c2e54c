// Stand-in for the data-fixer library's Schema: what one data version registers. Entity and block entity ids map to the version key of the schema that registered them.
package com.mojang.datafixers.schemas;

import java.util.LinkedHashMap;
import java.util.Map;

public class Schema {
    private final int versionKey;

    public Schema(int versionKey) {
        this.versionKey = versionKey;
    }

    public int getVersionKey() {
        return versionKey;
    }

    public Map<String, Integer> registerEntities(Schema schema) {
        return new LinkedHashMap<>();
    }

    public Map<String, Integer> registerBlockEntities(Schema schema) {
        return new LinkedHashMap<>();
    }

    protected final void register(Map<String, Integer> map, String... ids) {
        for (String id : ids) map.put(id, versionKey);
    }
}
