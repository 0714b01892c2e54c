package dev.obrilio.parity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VanillaCollisionOracleTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Runs generate into the folder and returns what it printed. */
    static String generate(Path directory) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            VanillaCollisionOracle.main(new String[] {"generate", directory.toString()});
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void generateWritesTheRegistryTheCachedShapesAndTheInputs() throws Exception {
        Path directory = folder.getRoot().toPath();
        String printed = generate(directory);
        int states = Block.BLOCK_STATE_REGISTRY.size(), uncached = 0;
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) if (state.getBlock().hasDynamicShape()) uncached++;
        assertTrue(printed, printed.startsWith("HORIZON_COLLISION_RESULT {\"registry_states\":" + states + ",\"cached_states\":" + (states - uncached)
                + ",\"uncached_states\":" + uncached + ","));
        assertTrue(printed, printed.contains(",\"queries\":" + (states - uncached) * 6 + "}"));
        assertEquals((states - uncached) * 6, Files.readAllLines(directory.resolve("inputs.txt")).size());

        // One default a block, under the block's name.
        Map<?, ?> defaults = (Map<?, ?>) Nbt.read(directory.resolve("block-registry.nbt")).get("defaults");
        assertEquals(BuiltInRegistries.BLOCK.size(), defaults.size());
        for (Block block : BuiltInRegistries.BLOCK) assertEquals(Block.getId(block.defaultBlockState()), defaults.get(BuiltInRegistries.BLOCK.getKey(block).toString()));

        Map<String, Object> collision = Nbt.read(directory.resolve("cached-collision.nbt"));
        int[] cached = (int[]) collision.get("cached_shapes");
        assertEquals(-1, cached[Block.getId(Blocks.MOVING_PISTON.defaultBlockState())]);
        int top = Block.getId(Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, "top"));
        assertEquals(Map.of("Name", "minecraft:stone_slab", "Properties", Map.of("type", "top")), ((List<?>) collision.get("states")).get(top));
        Map<?, ?> grid = (Map<?, ?>) ((List<?>) collision.get("shapes")).get(cached[top]);
        assertEquals(List.of((byte) 0, (byte) 1, (byte) 7), List.of(grid.get("canonical"), grid.get("cube"), grid.get("cube_axes")));
        assertEquals(List.of(0.0, 0.5, 1.0), Arrays.stream((long[]) grid.get("y")).mapToObj(Double::longBitsToDouble).toList());
        assertEquals("[0, 1]", Arrays.toString((byte[]) grid.get("occupied")));
    }

    @Test
    public void replayWritesShapeLinesForEachStateAndQueryLinesForEachInput() throws Exception {
        Path directory = folder.getRoot().toPath();
        generate(directory);
        VanillaCollisionOracle.main(new String[] {"replay", directory.toString()});
        List<String> lines = Files.readAllLines(directory.resolve("vanilla-replay.txt"));
        assertTrue(lines.contains("state " + Block.getId(Blocks.MOVING_PISTON.defaultBlockState()) + " uncached"));
        int stone = lines.indexOf("state " + Block.getId(Blocks.STONE.defaultBlockState()) + " cached 1"), bars = lines.indexOf("state "
                + Block.getId(Blocks.IRON_BARS.defaultBlockState()) + " cached 3");
        String unit = "0000000000000000 0000000000000000 0000000000000000 3ff0000000000000 3ff0000000000000 3ff0000000000000";
        assertEquals(List.of("canonical false true", "cube 1 7", "axis-extrema " + unit, "bounds " + unit, "part " + unit), lines.subList(stone + 2, stone + 7));
        assertEquals("cube 0 7", lines.get(bars + 3));

        int queries = lines.size() - lines.indexOf(lines.stream().filter(line -> line.startsWith("collide")).findFirst().orElseThrow());
        assertEquals(Files.readAllLines(directory.resolve("inputs.txt")).size() * 4, queries);
        // Air's inputs come first, then stone's, whose first ray runs from (-1, 0.5, 0.5) to (2, 0.5, 0.5) into its west face.
        int first = lines.size() - queries;
        assertEquals(List.of("hit none", "closest none"), lines.subList(first + 1, first + 3));
        assertEquals("hit 4 0 0000000000000000 3fe0000000000000 3fe0000000000000", lines.get(first + 6 * 4 + 1));
    }
}
