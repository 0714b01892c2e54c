/*
 * Exercises the collision oracle's generate and replay modes through main. Generate prints one
 * summary line to standard output and writes inputs.txt and NBT files into the work folder. Replay
 * reads those inputs and writes vanilla-replay.txt, so the replay test calls generate() first.
 */
package dev.obrilio.parity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.Test;

public class VanillaCollisionOracleTest extends OracleTest {
    /** Runs generate and returns what it printed. */
    String generate() throws Exception {
        // System.out is swapped for a buffer only for the call and restored in finally, so a
        // failing run cannot leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            VanillaCollisionOracle.main(new String[] {"generate", directory().toString()});
        } finally {
            System.setOut(out);
        }
        return printed.toString().trim();
    }

    @Test
    public void generateWritesTheRegistryTheCachedShapesAndTheInputs() throws Exception {
        String printed = generate();
        // cached starts at the state count and drops by one for each state whose block has a
        // dynamic shape, giving the counts the summary line must report.
        int states = Block.BLOCK_STATE_REGISTRY.size(), cached = states;
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) if (state.getBlock().hasDynamicShape()) cached--;
        assertTrue(printed, printed.startsWith("HORIZON_COLLISION_RESULT {\"registry_states\":" + states + ",\"cached_states\":" + cached + ",\"uncached_states\":"
                + (states - cached) + ","));
        // Six queries per cached state: both the summary's query count and the number of lines in
        // inputs.txt equal cached * 6.
        assertTrue(printed, printed.endsWith(",\"queries\":" + cached * 6 + "}"));
        assertEquals(cached * 6, lines("inputs.txt").size());
        // One default a block, under the block's name.
        Map<String, Object> defaults = new HashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) defaults.put(BuiltInRegistries.BLOCK.getKey(block).toString(), id(block));
        assertEquals(defaults, nbt("block-registry.nbt").get("defaults"));

        Map<String, Object> collision = nbt("cached-collision.nbt");
        List<?> shapeIds = (List<?>) collision.get("cached_shapes");
        assertEquals(-1, shapeIds.get(id(Blocks.MOVING_PISTON)));
        // A top slab is looked up by its state id, first in the states list as a name with
        // properties, then through cached_shapes to its shape grid.
        int top = Block.getId(Blocks.STONE_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, "top"));
        assertEquals(Map.of("Name", "minecraft:stone_slab", "Properties", Map.of("type", "top")), ((List<?>) collision.get("states")).get(top));
        Map<?, ?> grid = (Map<?, ?>) ((List<?>) collision.get("shapes")).get((Integer) shapeIds.get(top));
        // The grid's y list holds the bits of 0, 0.5 and 1, dividing the block into two cells, and
        // occupied lists the second, upper one, which is where a top slab sits.
        assertEquals(List.of((byte) 0, (byte) 1, (byte) 7, List.of(0L, Double.doubleToLongBits(0.5), Double.doubleToLongBits(1)), List.of((byte) 0, (byte) 1)),
                List.of(grid.get("canonical"), grid.get("cube"), grid.get("cube_axes"), grid.get("y"), grid.get("occupied")));
    }

    @Test
    public void replayWritesShapeLinesForEachStateAndQueryLinesForEachInput() throws Exception {
        generate();
        VanillaCollisionOracle.main(new String[] {"replay", directory().toString()});
        List<String> lines = lines("vanilla-replay.txt");
        assertTrue(lines.contains("state " + id(Blocks.MOVING_PISTON) + " uncached"));
        // Stone's shape lines begin two lines after its state line; each box is written as six hex
        // doubles, so the unit box reads the same in the axis-extrema, bounds and part lines.
        int stone = lines.indexOf("state " + id(Blocks.STONE) + " cached 1");
        String unit = "0000000000000000 0000000000000000 0000000000000000 3ff0000000000000 3ff0000000000000 3ff0000000000000";
        assertEquals(List.of("canonical false true", "cube 1 7", "axis-extrema " + unit, "bounds " + unit, "part " + unit), lines.subList(stone + 2, stone + 7));
        assertEquals("cube 0 7", lines.get(lines.indexOf("state " + id(Blocks.IRON_BARS) + " cached 3") + 3));

        // first is the index of the first collide line; every input then yields four lines through
        // to the end of the file.
        int first = lines.indexOf(lines.stream().filter(line -> line.startsWith("collide")).findFirst().orElseThrow());
        assertEquals(lines("inputs.txt").size() * 4, lines.size() - first);
        // Air's inputs come first, then stone's, whose first ray runs from (-1, 0.5, 0.5) to (2, 0.5, 0.5) into its west face.
        assertEquals(List.of("hit none", "closest none"), lines.subList(first + 1, first + 3));
        // The inputs of air take 6 * 4 lines, so this reads the hit line of stone's first input;
        // its last three values are the hex of 0, 0.5 and 0.5, the point where the ray meets the
        // face at x = 0.
        assertEquals("hit 4 0 0000000000000000 3fe0000000000000 3fe0000000000000", lines.get(first + 6 * 4 + 1));
    }
}
