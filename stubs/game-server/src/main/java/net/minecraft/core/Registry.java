// Stand-in for the game server's Registry: values under identifiers, with ids in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> extends IdMapper<T> {
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    public <V extends T> V register(Identifier key, V value) {
        add(value);
        keys.put(value, key);
        return value;
    }

    /** null for a value never registered. */
    public Identifier getKey(T value) { return keys.get(value); }
}
