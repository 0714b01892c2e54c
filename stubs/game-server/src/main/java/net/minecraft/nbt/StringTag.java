// Stand-in for the game server's StringTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    @Override public byte getId() { return 8; }

    @Override public StringTag copy() { return this; }

    @Override public void write(DataOutput output) throws IOException { output.writeUTF(value); }
}
