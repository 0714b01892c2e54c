/*
 * Drives the block properties oracle in its export and replay modes, each through main with the
 * mode and the work folder. Export writes NBT files that nbt() reads back. Replay reads
 * inputs.txt, which replay() writes first, and writes replay.txt, where a block of lines per state
 * comes before the lines for each input. The third test feeds a malformed input, then replays
 * again in the same JVM to check that stone's cache survived the failure.
 */
package dev.obrilio.parity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.Test;

public class VanillaBlockPropertiesOracleTest extends OracleTest {
    /**
     * One box as six coordinates, each the hex of its double bits: 0.0 three times, then 1.0
     * (3ff0000000000000) three times, so the box runs from (0, 0, 0) to (1, 1, 1).
     */
    static final String UNIT = "0000000000000000 0000000000000000 0000000000000000 3ff0000000000000 3ff0000000000000 3ff0000000000000";

    /**
     * Each call overwrites inputs.txt, so a call with no arguments replays an empty file.
     */
    List<String> replay(String... inputs) throws Exception {
        write("inputs.txt", inputs);
        VanillaBlockPropertiesOracle.main(new String[] {"replay", directory().toString()});
        return lines("replay.txt");
    }

    /** An input line; the shape's boxes are six coordinates each, written as the hex of their bits. */
    static String input(double[][] shape, boolean on, boolean off, boolean cached, boolean occludes) {
        // Raw bits keep each value exact; 0.5, for example, becomes "3fe0000000000000". The boxes
        // are joined without an outer pair of brackets, which the string built below supplies.
        String boxes = Arrays.stream(shape).map(box -> Arrays.stream(box).mapToObj(value -> "\"" + Long.toHexString(Double.doubleToRawLongBits(value)) + "\"")
                .collect(Collectors.joining(",", "[", "]"))).collect(Collectors.joining(","));
        return "{\"shape\":[" + boxes + "],\"on\":" + on + ",\"off\":" + off + ",\"cached\":" + cached + ",\"occludes\":" + occludes + "}";
    }

    @Test
    public void exportWritesTheStatesTheBlockFlagsAndTheOcclusionShapes() throws Exception {
        VanillaBlockPropertiesOracle.main(new String[] {"export", directory().toString()});
        // Only parsed, not inspected: nbt() asserts the root header and the absence of trailing
        // bytes, so this checks that the file is well formed.
        nbt("cached-collision.nbt");
        Map<String, Object> root = nbt("block-properties.nbt");
        assertEquals(Block.BLOCK_STATE_REGISTRY.size(), ((List<?>) root.get("states")).size());
        Map<?, ?> blocks = (Map<?, ?>) root.get("blocks");
        assertEquals(BuiltInRegistries.BLOCK.size(), blocks.size());
        // Water: solid-on, replaceable and liquid; stone: occluding; air: replaceable; leaves: solid-off.
        assertEquals(List.of((byte) 13, (byte) 16, (byte) 4, (byte) 2), List.of(blocks.get("minecraft:water"), blocks.get("minecraft:stone"),
                blocks.get("minecraft:air"), blocks.get("minecraft:oak_leaves")));
        Map<?, ?> occlusion = (Map<?, ?>) root.get("occlusion");
        List<?> ids = (List<?>) occlusion.get("cached_shapes"), shapes = (List<?>) occlusion.get("shapes");
        // A state id indexes cached_shapes to get a shape index, which then picks the entry in
        // shapes; stone and water are compared on that entry's canonical byte.
        assertEquals(List.of((byte) 2, (byte) 1), List.of(((Map<?, ?>) shapes.get((Integer) ids.get(id(Blocks.STONE)))).get("canonical"),
                ((Map<?, ?>) shapes.get((Integer) ids.get(id(Blocks.WATER)))).get("canonical")));
    }

    @Test
    public void modeWritesEachStateThenReplaysTheInputsOnStone() throws Exception {
        double[][] none = new double[0][];
        // Four inputs: a full cube, a half-height box with off set, an empty shape with every flag
        // false, and an empty shape with on, cached and occludes set.
        List<String> lines = replay(input(new double[][] {{0, 0, 0, 1, 1, 1}}, false, false, true, true), input(new double[][] {{0, 0, 0, 1, 0.5, 1}}, false,
                true, true, true), input(none, false, false, false, false), input(none, true, false, true, true));
        // A state line is followed by its render, occlusion and cache lines, so subList(stone + 1,
        // stone + 4) reads exactly those three.
        int stone = lines.indexOf("state " + id(Blocks.STONE) + " false false false true");
        assertEquals(List.of("render false true true", "occlusion 63", "cache " + UNIT), lines.subList(stone + 1, stone + 4));
        int water = lines.indexOf("state " + id(Blocks.WATER) + " true false true true");
        assertEquals(List.of("render true false false", "occlusion 0", "cache empty"), lines.subList(water + 1, water + 4));
        // The moving piston's cache line reads none, where water's reads empty. After every state
        // block come three lines per input (solid, render, occlusion), so the four inputs fill the
        // last twelve lines.
        assertEquals("cache none", lines.get(lines.indexOf("state " + id(Blocks.MOVING_PISTON) + " false false false true") + 3));
        // Without its cache, stone's solidity comes from its own collision shape, not the input's.
        assertEquals(List.of("solid true", "render true", "occlusion 63", "solid false", "render false", "occlusion 1", "solid true", "render false",
                "occlusion 0", "solid true", "render false", "occlusion 0"), lines.subList(lines.size() - 12, lines.size()));
    }

    @Test
    public void aFailingInputLeavesStoneAsItWas() throws Exception {
        // The first input is well formed; the second has a box of one coordinate instead of six,
        // so reading it fails with IndexOutOfBoundsException.
        String broken = "{\"shape\":[[\"0\"]],\"on\":false,\"off\":false,\"cached\":true,\"occludes\":true}";
        assertThrows(IndexOutOfBoundsException.class, () -> replay(input(new double[0][], true, true, false, false), broken));
        // Both runs share the JVM and its block registry, so this empty replay shows that stone's
        // cache is still the unit box after the failed run.
        List<String> lines = replay();
        assertEquals("cache " + UNIT, lines.get(lines.indexOf("state " + id(Blocks.STONE) + " false false false true") + 3));
    }
}
