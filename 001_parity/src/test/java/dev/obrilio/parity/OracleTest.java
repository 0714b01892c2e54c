package dev.obrilio.parity;

import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** What the oracle tests share: a work folder, block state ids, and reading the text and NBT files a program wrote there. */
public abstract class OracleTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    Path directory() { return folder.getRoot().toPath(); }

    static int id(Block block) { return Block.getId(block.defaultBlockState()); }

    void write(String name, String... lines) throws IOException { Files.write(directory().resolve(name), List.of(lines)); }

    List<String> lines(String name) throws IOException { return Files.readAllLines(directory().resolve(name)); }

    /** Reads a binary NBT file, in the standard layout, into maps, lists, boxed numbers, strings and arrays. */
    @SuppressWarnings("unchecked")
    Map<String, Object> nbt(String name) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(directory().resolve(name))))) {
            assertEquals("root type and name", "10 ", input.readByte() + " " + input.readUTF());
            Map<String, Object> root = (Map<String, Object>) payload(input, 10);
            assertEquals("trailing bytes", -1, input.read());
            return root;
        }
    }

    private static Object payload(DataInput input, int type) throws IOException {
        switch (type) {
            case 1: return input.readByte();
            case 3: return input.readInt();
            case 4: return input.readLong();
            case 5: return input.readFloat();
            case 8: return input.readUTF();
            case 10:
                Map<String, Object> compound = new LinkedHashMap<>();
                for (int entry; (entry = input.readByte()) != 0; ) compound.put(input.readUTF(), payload(input, entry));
                return compound;
            default:
                // Lists (9) and the byte, int and long arrays (7, 11, 12): an element type for a list, then a count and the elements.
                int element = type == 9 ? input.readByte() : type == 7 ? 1 : type == 11 ? 3 : type == 12 ? 4 : -1, size = input.readInt();
                if (element < 0) throw new AssertionError("tag type " + type);
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < size; i++) list.add(payload(input, element));
                return list;
        }
    }
}
