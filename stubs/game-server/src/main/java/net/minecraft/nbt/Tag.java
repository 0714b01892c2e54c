// Stand-in for the game server's Tag: one value of the binary NBT format.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    /** The type byte: 0 end, 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte array, 8 string, 9 list, 10 compound, 11 int array, 12 long array. */
    byte getId();

    Tag copy();

    /** Writes the payload alone, without the type byte or a name. */
    void write(DataOutput output) throws IOException;
}
