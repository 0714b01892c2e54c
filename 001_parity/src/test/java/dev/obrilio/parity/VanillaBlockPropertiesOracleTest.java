package dev.obrilio.parity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VanillaBlockPropertiesOracleTest {
    static final String UNIT = "0000000000000000 0000000000000000 0000000000000000 3ff0000000000000 3ff0000000000000 3ff0000000000000";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    List<String> run(String... inputs) throws Exception {
        Path directory = folder.getRoot().toPath();
        Files.write(directory.resolve("inputs.txt"), List.of(inputs));
        VanillaBlockPropertiesOracle.main(new String[] {"replay", directory.toString()});
        return Files.readAllLines(directory.resolve("replay.txt"));
    }

    /** An input line; shape is boxes as six coordinates each, written as the hex of their bits. */
    static String input(double[][] shape, boolean on, boolean off, boolean cached, boolean occludes) {
        String boxes = Arrays.stream(shape).map(box -> Arrays.stream(box).mapToObj(value -> "\"" + Long.toHexString(Double.doubleToRawLongBits(value)) + "\"")
                .collect(Collectors.joining(",", "[", "]"))).collect(Collectors.joining(","));
        return "{\"shape\":[" + boxes + "],\"on\":" + on + ",\"off\":" + off + ",\"cached\":" + cached + ",\"occludes\":" + occludes + "}";
    }

    @Test
    public void exportWritesTheStatesTheBlockFlagsAndTheOcclusionShapes() throws Exception {
        Path directory = folder.getRoot().toPath();
        VanillaBlockPropertiesOracle.main(new String[] {"export", directory.toString()});
        assertTrue(Files.exists(directory.resolve("cached-collision.nbt")));
        Map<String, Object> root = Nbt.read(directory.resolve("block-properties.nbt"));
        assertEquals(Block.BLOCK_STATE_REGISTRY.size(), ((List<?>) root.get("states")).size());
        Map<?, ?> blocks = (Map<?, ?>) root.get("blocks");
        assertEquals(BuiltInRegistries.BLOCK.size(), blocks.size());
        // Water: solid-on, replaceable and liquid; stone: occluding; air: replaceable.
        assertEquals(List.of((byte) 13, (byte) 16, (byte) 4), List.of(blocks.get("minecraft:water"), blocks.get("minecraft:stone"), blocks.get("minecraft:air")));
        Map<?, ?> occlusion = (Map<?, ?>) root.get("occlusion");
        int[] ids = (int[]) occlusion.get("cached_shapes");
        Map<?, ?> stone = (Map<?, ?>) ((List<?>) occlusion.get("shapes")).get(ids[Block.getId(Blocks.STONE.defaultBlockState())]);
        Map<?, ?> water = (Map<?, ?>) ((List<?>) occlusion.get("shapes")).get(ids[Block.getId(Blocks.WATER.defaultBlockState())]);
        assertEquals(List.of((byte) 2, (byte) 1), List.of(stone.get("canonical"), water.get("canonical")));
    }

    @Test
    public void modeWritesEachStateThenReplaysTheInputsOnStone() throws Exception {
        List<String> lines = run(input(new double[][] {{0, 0, 0, 1, 1, 1}}, false, false, true, true), input(new double[][] {{0, 0, 0, 1, 0.5, 1}}, false, true, true, true),
                input(new double[0][], false, false, false, false), input(new double[0][], true, false, true, true));
        int stone = lines.indexOf("state " + Block.getId(Blocks.STONE.defaultBlockState()) + " false false false true");
        assertEquals(List.of("render false true true", "occlusion 63", "cache " + UNIT), lines.subList(stone + 1, stone + 4));
        int water = lines.indexOf("state " + Block.getId(Blocks.WATER.defaultBlockState()) + " true false true true");
        assertEquals(List.of("render true false false", "occlusion 0", "cache empty"), lines.subList(water + 1, water + 4));
        int piston = lines.indexOf("state " + Block.getId(Blocks.MOVING_PISTON.defaultBlockState()) + " false false false true");
        assertEquals("cache none", lines.get(piston + 3));
        // Without its cache, stone's solidity comes from its own collision shape, not the input's.
        assertEquals(List.of("solid true", "render true", "occlusion 63", "solid false", "render false", "occlusion 1", "solid true", "render false",
                "occlusion 0", "solid true", "render false", "occlusion 0"), lines.subList(lines.size() - 12, lines.size()));
    }

    @Test
    public void aFailingInputLeavesStoneAsItWas() throws Exception {
        String broken = "{\"shape\":[[\"0000000000000000\"]],\"on\":false,\"off\":false,\"cached\":true,\"occludes\":true}";
        assertThrows(IndexOutOfBoundsException.class, () -> run(input(new double[0][], true, true, false, false), broken));
        List<String> lines = run();
        int stone = lines.indexOf("state " + Block.getId(Blocks.STONE.defaultBlockState()) + " false false false true");
        assertEquals("cache " + UNIT, lines.get(stone + 3));
    }
}
