package dev.obrilio.parity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VanillaBlockSupportOracleTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportWritesTheSupportShapesOfTheCachedStates() throws Exception {
        Path directory = folder.getRoot().toPath();
        VanillaBlockSupportOracle.main(new String[] {"export", directory.toString()});
        assertTrue(Files.exists(directory.resolve("cached-collision.nbt")));
        int piston = Block.getId(Blocks.MOVING_PISTON.defaultBlockState());
        String cached = IntStream.range(0, Block.BLOCK_STATE_REGISTRY.size()).filter(id -> id != piston).mapToObj(String::valueOf).collect(Collectors.joining(","));
        assertEquals("[" + cached + "]", Files.readString(directory.resolve("support-cached-states.json")));
        Map<String, Object> root = Nbt.read(directory.resolve("cached-support.nbt"));
        assertEquals("block_support", root.get("Kind"));
        int[] ids = (int[]) root.get("cached_shapes");
        assertEquals(-1, ids[piston]);
        Map<?, ?> stone = (Map<?, ?>) ((List<?>) root.get("shapes")).get(ids[Block.getId(Blocks.STONE.defaultBlockState())]);
        assertEquals((byte) 2, stone.get("canonical"));
    }

    @Test
    public void modeWritesTheSupportOfEachFaceOfEachCachedState() throws Exception {
        Path directory = folder.getRoot().toPath();
        VanillaBlockSupportOracle.main(new String[] {"support", directory.toString()});
        List<String> lines = Files.readAllLines(directory.resolve("support.txt"));
        assertTrue(lines.contains("state " + Block.getId(Blocks.MOVING_PISTON.defaultBlockState()) + " uncached"));
        int stone = lines.indexOf("state " + Block.getId(Blocks.STONE.defaultBlockState()) + " cached");
        assertEquals("support 3 true true true true", lines.get(stone + 4));
        // The bottom slab holds up only from below; the bars' cross covers each face's centre alone.
        int slab = lines.indexOf("state " + Block.getId(Blocks.STONE_SLAB.defaultBlockState()) + " cached");
        assertEquals(List.of("support 0 true true true true", "support 1 false false false false"), lines.subList(slab + 1, slab + 3));
        int bars = lines.indexOf("state " + Block.getId(Blocks.IRON_BARS.defaultBlockState()) + " cached");
        assertEquals(List.of("support 0 false true false false", "support 5 false true false false"), List.of(lines.get(bars + 1), lines.get(bars + 6)));
    }
}
