// Stand-in for the game server's DefaultedRegistry: a registry whose getKey answers a default key for values it lacks.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public class DefaultedRegistry<T> extends Registry<T> {
    private final Identifier defaultKey;

    public DefaultedRegistry(String defaultKey) {
        this.defaultKey = Identifier.withDefaultNamespace(defaultKey);
    }

    @Override public Identifier getKey(T value) {
        Identifier key = super.getKey(value);
        return key == null ? defaultKey : key;
    }
}
