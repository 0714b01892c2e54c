// Stand-in for the game server's number tags (byte, short, int, long, float, double), told apart by the boxed type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record NumericTag(Number value) implements Tag {
    @Override public byte getId() {
        return (byte) (value instanceof Byte ? 1 : value instanceof Short ? 2 : value instanceof Integer ? 3
                : value instanceof Long ? 4 : value instanceof Float ? 5 : 6);
    }

    @Override public NumericTag copy() { return this; }

    @Override public void write(DataOutput output) throws IOException {
        switch (getId()) {
            case 1 -> output.writeByte(value.byteValue());
            case 2 -> output.writeShort(value.shortValue());
            case 3 -> output.writeInt(value.intValue());
            case 4 -> output.writeLong(value.longValue());
            case 5 -> output.writeFloat(value.floatValue());
            default -> output.writeDouble(value.doubleValue());
        }
    }
}
