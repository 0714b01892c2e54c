// Stand-in for the game server's NbtOps: the NBT format as a DynamicOps.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.io.DataOutput;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    /** The end tag, NBT's empty value. */
    private static final Tag END = new Tag() {
        @Override public byte getId() { return 0; }

        @Override public Tag copy() { return this; }

        @Override public void write(DataOutput output) {}
    };

    private NbtOps() {}

    @Override public Tag empty() { return END; }

    @Override public Tag createString(String value) { return new StringTag(value); }

    @Override public Tag createNumeric(Number value) { return new NumericTag(value); }

    @Override public Tag createBoolean(boolean value) { return new NumericTag((byte) (value ? 1 : 0)); }

    @Override public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        compound.putAll(entries);
        return compound;
    }

    /** A list or compound is already a List or Map of tags. */
    @Override public Object read(Tag input) {
        if (input instanceof NumericTag tag) return tag.value();
        if (input instanceof StringTag tag) return tag.value();
        if (input instanceof ArrayTag tag) return tag.elements();
        return input instanceof ListTag || input instanceof CompoundTag ? input : null;
    }
}
