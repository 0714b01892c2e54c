// Stand-in for the game server's ListTag: tags of one type, in order.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    @Override public byte getId() { return 9; }

    @Override public ListTag copy() {
        ListTag copy = new ListTag();
        forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    /** The element type (0 for an empty list), the count, then each payload. */
    @Override public void write(DataOutput output) throws IOException {
        output.writeByte(isEmpty() ? 0 : get(0).getId());
        output.writeInt(size());
        for (Tag tag : this) tag.write(output);
    }
}
