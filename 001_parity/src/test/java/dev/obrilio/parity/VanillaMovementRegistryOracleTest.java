/*
 * Runs the movement registry oracle's export and move modes through main, after writing tags.json.
 * Export writes registry-info.json and two NBT files. Move reads inputs.txt, one JSON object per
 * line as input() builds them, and writes move.txt: first one properties line per state id, then
 * the query lines of each input in order, each input ending in a queries line.
 */
package dev.obrilio.parity;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.Test;

public class VanillaMovementRegistryOracleTest extends OracleTest {
    /**
     * The fences tag holds only the oak fence, and the walls and suppresses_bounce tags are bound
     * empty.
     */
    static final String TAGS = "{\"minecraft:fences\": [\"minecraft:oak_fence\"], \"minecraft:walls\": [], \"minecraft:suppresses_bounce\": []}";

    /** An input line with cached [0, 64, 0], support at (0, 63, 0) or none, and position (0.5, y, 0.5) written as the hex of its bits. */
    static String input(int tags, int mode, String offset, boolean supported, double y, int fail, Block... states) {
        // The blocks become a comma-joined list of their default state ids, with no comma before
        // the first.
        StringBuilder ids = new StringBuilder();
        for (Block block : states) ids.append(ids.length() == 0 ? "" : ",").append(id(block));
        // offset is copied in as given, such as 3f800000; y is written with doubleToLongBits,
        // while x and z are fixed at 0.5 (3fe0000000000000).
        return "{\"tags\":" + tags + ",\"mode\":" + mode + ",\"offset\":\"" + offset + "\",\"cached\":[0,64,0],\"support\":" + (supported ? "[0,63,0]" : "null")
                + ",\"position\":[\"3fe0000000000000\",\"" + Long.toHexString(Double.doubleToLongBits(y)) + "\",\"3fe0000000000000\"],\"states\":[" + ids
                + "],\"fail\":" + fail + "}";
    }

    @Test
    public void exportWritesTheRegistryInfoTheRegistryAndTheMovementProperties() throws Exception {
        write("tags.json", TAGS);
        VanillaMovementRegistryOracle.main(new String[] {"export", directory().toString()});
        // A LinkedHashMap keeps registry order, so the Gson text must match the file's key order
        // exactly, not just its content.
        Map<String, Integer> defaults = new LinkedHashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) defaults.put(BuiltInRegistries.BLOCK.getKey(block).toString(), id(block));
        assertEquals("{\"states\":" + Block.BLOCK_STATE_REGISTRY.size() + ",\"defaults\":" + new Gson().toJson(defaults) + "}",
                Files.readString(directory().resolve("registry-info.json")));
        assertEquals(defaults, nbt("block-registry.nbt").get("defaults"));
        Map<?, ?> blocks = (Map<?, ?>) nbt("movement-properties.nbt").get("blocks");
        // Map.of equality ignores key order; the floats and the byte come from nbt() boxing tag
        // types 5 and 1.
        assertEquals(Map.of("friction", 0.6F, "speedFactor", 1F, "jumpFactor", 1F, "bounceRestitution", 0.3F, "fallDistanceReduction", 0.2F, "fenceGate", (byte) 0),
                blocks.get("minecraft:oak_leaves"));
        assertEquals((byte) 1, ((Map<?, ?>) blocks.get("minecraft:oak_fence_gate")).get("fenceGate"));
    }

    @Test
    public void modeWritesThePropertiesThenTheQueriesOfEachInput() throws Exception {
        write("tags.json", TAGS);
        write("inputs.txt",
                // Standing on a fence: the fence itself while the fences tag holds it (scenarios 0 and 2), else 0.2 below the feet.
                input(0, 2, "0", true, 64.5, -1, Blocks.OAK_FENCE), input(1, 2, "0", true, 64.5, -1, Blocks.OAK_FENCE),
                input(2, 0, "3f800000", true, 64.5, -1, Blocks.STONE), input(0, 3, "0", false, 64.2, -1),
                // Jump: stone is neutral, so the bubble column below counts; speed: in water, water alone counts.
                input(0, 4, "0", false, 64.2, -1, Blocks.STONE, Blocks.BUBBLE_COLUMN), input(0, 5, "0", false, 64.2, -1, Blocks.WATER, Blocks.BUBBLE_COLUMN),
                // Legacy: air under the feet, so the block below it is asked for, and that second call fails.
                input(0, 1, "0", false, 64.0, 1, Blocks.AIR, Blocks.OAK_FENCE));
        VanillaMovementRegistryOracle.main(new String[] {"move", directory().toString()});
        List<String> lines = lines("move.txt");
        // The properties lines come first, in state id order, so the line at a state's id is that
        // state's line.
        assertEquals("properties " + id(Blocks.BUBBLE_COLUMN) + " 3f19999a 3ecccccd 3f000000 00000000 00000000 false false false false false true",
                lines.get(id(Blocks.BUBBLE_COLUMN)));
        // subList starts at the state count, just past the properties lines. Each input's lines
        // name the positions it asked about, then any factor or error, and end with the number of
        // lookups, so the count of 2 in the last input includes the lookup that failed.
        assertEquals(List.of("state 0 63 0", "position 0 63 0", "queries 1", "state 0 63 0", "position 0 64 0", "queries 1", "state 0 63 0", "position 0 63 0",
                "queries 1", "position 0 63 0", "queries 0", "state 0 64 0", "state 0 63 0", "factor 3f000000", "queries 2", "state 0 64 0", "factor 3f800000",
                "queries 1", "state 0 63 0", "state 0 62 0", "error", "queries 2"), lines.subList(Block.BLOCK_STATE_REGISTRY.size(), lines.size()));
    }
}
