// Stand-in for the game server's NbtOps: the NBT format as a DynamicOps.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag createString(String value) { return new StringTag(value); }

    @Override public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        compound.putAll(entries);
        return compound;
    }

    /** A compound is already a Map of tags. */
    @Override public Object read(Tag input) {
        return input instanceof StringTag tag ? tag.value() : input instanceof CompoundTag ? input : null;
    }
}
