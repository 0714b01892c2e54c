// Stand-in for the game server's Registry: values under identifiers, with ids in registration order.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public class Registry<T> extends IdMapper<T> {
    private final Map<T, Identifier> keys = new IdentityHashMap<>();
    private final Map<Identifier, T> values = new HashMap<>();
    private Map<TagKey<T>, Set<T>> tags = Map.of();

    public <V extends T> V register(Identifier key, V value) {
        add(value);
        keys.put(value, key);
        values.put(key, value);
        return value;
    }

    /** null for a value never registered. */
    public Identifier getKey(T value) { return keys.get(value); }

    public Optional<T> getOptional(Identifier key) { return Optional.ofNullable(values.get(key)); }

    public boolean is(T value, TagKey<T> tag) { return tags.getOrDefault(tag, Set.of()).contains(value); }

    /** The loaded tags, bound once apply is called: they replace all the tags bound before. */
    public PendingTags prepareTagReload(TagLoader.LoadResult<T> result) {
        Map<TagKey<T>, Set<T>> loaded = new HashMap<>();
        result.tags().forEach((tag, holders) -> loaded.put(tag, holders.stream().map(Holder::value).collect(Collectors.toSet())));
        return () -> tags = loaded;
    }

    public interface PendingTags {
        void apply();
    }
}
