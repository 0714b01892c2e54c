// Stand-in for the game server's byte, int and long array tags (ids 7, 11 and 12), the elements held as longs.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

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

    /** The elements as number tags of the element type. */
    List<Tag> elements() {
        return Arrays.stream(values).<Tag>mapToObj(value -> new NumericTag(id == 7 ? (Number) (byte) value : id == 11 ? (Number) (int) value : value)).toList();
    }

    @Override public boolean equals(Object other) {
        return other instanceof ArrayTag tag && tag.id == id && Arrays.equals(tag.values, values);
    }

    @Override public int hashCode() { return 31 * id + Arrays.hashCode(values); }
}
