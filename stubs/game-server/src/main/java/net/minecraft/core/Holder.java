// Stand-in for the game server's Holder: a reference to a registry value.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    boolean isBound();

    T value();

    Optional<ResourceKey<T>> unwrapKey();

    /** A value held with its registry key. */
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override public boolean isBound() { return true; }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
