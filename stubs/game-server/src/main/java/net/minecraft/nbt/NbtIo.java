// Stand-in for the game server's NbtIo: writes a compound as the root of a binary NBT file.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    /** The root is a compound with an empty name: type byte 10, the name "" as modified UTF-8, then the payload. */
    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }
}
