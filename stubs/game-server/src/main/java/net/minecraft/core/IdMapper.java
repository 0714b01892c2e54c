// Stand-in for the game server's IdMapper: dense ids from 0, in the order values are added.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements Iterable<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public void add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    /** -1 for a value never added. */
    public int getId(T value) { return ids.getOrDefault(value, -1); }

    /** null for an id out of range. */
    public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }

    public int size() { return byId.size(); }

    @Override public Iterator<T> iterator() { return Collections.unmodifiableList(byId).iterator(); }
}
