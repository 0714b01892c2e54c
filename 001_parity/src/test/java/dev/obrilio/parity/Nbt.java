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

/** Reads a binary NBT file, in the standard layout, into maps, lists, boxed numbers, strings and arrays. */
final class Nbt {
    @SuppressWarnings("unchecked")
    static Map<String, Object> read(Path file) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            assertEquals("root type", 10, input.readByte());
            assertEquals("root name", "", input.readUTF());
            Map<String, Object> root = (Map<String, Object>) payload(input, 10);
            assertEquals("trailing bytes", -1, input.read());
            return root;
        }
    }

    private static Object payload(DataInput input, int type) throws IOException {
        return switch (type) {
            case 1 -> input.readByte();
            case 2 -> input.readShort();
            case 3 -> input.readInt();
            case 4 -> input.readLong();
            case 5 -> input.readFloat();
            case 6 -> input.readDouble();
            case 7 -> {
                byte[] values = new byte[input.readInt()];
                input.readFully(values);
                yield values;
            }
            case 8 -> input.readUTF();
            case 9 -> {
                int element = input.readByte(), size = input.readInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < size; i++) list.add(payload(input, element));
                yield list;
            }
            case 10 -> {
                Map<String, Object> compound = new LinkedHashMap<>();
                for (int entry; (entry = input.readByte()) != 0; ) compound.put(input.readUTF(), payload(input, entry));
                yield compound;
            }
            case 11 -> {
                int[] values = new int[input.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = input.readInt();
                yield values;
            }
            case 12 -> {
                long[] values = new long[input.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = input.readLong();
                yield values;
            }
            default -> throw new AssertionError("tag type " + type);
        };
    }
}
