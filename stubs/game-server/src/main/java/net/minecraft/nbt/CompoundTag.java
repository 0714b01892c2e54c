// Stand-in for the game server's CompoundTag: named tags, kept in the order they are put.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Entries keep the order they were put in because the class is itself a LinkedHashMap, unlike the
 * game's CompoundTag, which holds its entries in a hash map that keeps no order.
 */
public class CompoundTag extends LinkedHashMap<String, Tag> implements Tag {
    @Override public byte getId() { return 10; }

    @Override public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    /** Each entry as type byte, name and payload, then an end byte. */
    @Override public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(0);
    }

    public void putByte(String key, byte value) { put(key, new NumericTag(value)); }

    public void putInt(String key, int value) { put(key, new NumericTag(value)); }

    public void putFloat(String key, float value) { put(key, new NumericTag(value)); }

    public void putBoolean(String key, boolean value) { putByte(key, (byte) (value ? 1 : 0)); }

    public void putString(String key, String value) { put(key, new StringTag(value)); }

    public void putByteArray(String key, byte[] value) { put(key, new ArrayTag((byte) 7, IntStream.range(0, value.length).mapToLong(i -> value[i]).toArray())); }

    public void putIntArray(String key, int[] value) { put(key, new ArrayTag((byte) 11, Arrays.stream(value).asLongStream().toArray())); }

    public void putLongArray(String key, long[] value) { put(key, new ArrayTag((byte) 12, value.clone())); }

    public String getStringOr(String key, String fallback) { return get(key) instanceof StringTag tag ? tag.value() : fallback; }
}
