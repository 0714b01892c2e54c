// Stand-in for the game server's byte, int and long array tags (ids 7, 11 and 12), the elements held as longs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public record ArrayTag(byte id, long[] values) implements Tag {
    @Override public byte getId() { return id; }

    @Override public ArrayTag copy() { return new ArrayTag(id, values.clone()); }

    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(values.length);
        for (long value : values) {
            if (id == 7) output.writeByte((int) value);
            else if (id == 11) output.writeInt((int) value);
            else output.writeLong(value);
        }
    }

    @Override public boolean equals(Object other) {
        return other instanceof ArrayTag tag && tag.id == id && Arrays.equals(tag.values, values);
    }

    @Override public int hashCode() { return 31 * id + Arrays.hashCode(values); }
}
