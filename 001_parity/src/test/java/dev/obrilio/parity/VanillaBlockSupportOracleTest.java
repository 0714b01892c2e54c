/*
 * Runs the block support oracle's export and support modes through main and checks what each
 * writes in the work folder. Export writes a JSON list of cached state ids and an NBT file of
 * support shapes. Support writes support.txt: for each state, a line marking it cached or
 * uncached, and for a cached state six support lines follow, one per face index.
 */
package dev.obrilio.parity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.Test;

public class VanillaBlockSupportOracleTest extends OracleTest {
    @Test
    public void exportWritesTheSupportShapesOfTheCachedStates() throws Exception {
        VanillaBlockSupportOracle.main(new String[] {"export", directory().toString()});
        nbt("cached-collision.nbt");
        // Every state id except the moving piston's, in increasing order and joined by commas,
        // must match the file's whole text, so any spacing or newline would fail it.
        String cached = IntStream.range(0, Block.BLOCK_STATE_REGISTRY.size()).filter(id -> id != id(Blocks.MOVING_PISTON)).mapToObj(String::valueOf)
                .collect(Collectors.joining(","));
        assertEquals("[" + cached + "]", Files.readString(directory().resolve("support-cached-states.json")));
        Map<String, Object> root = nbt("cached-support.nbt");
        assertEquals("block_support", root.get("Kind"));
        List<?> ids = (List<?>) root.get("cached_shapes");
        // -1 in cached_shapes marks a state without a cached shape.
        assertEquals(-1, ids.get(id(Blocks.MOVING_PISTON)));
        assertEquals((byte) 2, ((Map<?, ?>) ((List<?>) root.get("shapes")).get((Integer) ids.get(id(Blocks.STONE)))).get("canonical"));
    }

    @Test
    public void modeWritesTheSupportOfEachFaceOfEachCachedState() throws Exception {
        VanillaBlockSupportOracle.main(new String[] {"support", directory().toString()});
        List<String> lines = lines("support.txt");
        assertTrue(lines.contains("state " + id(Blocks.MOVING_PISTON) + " uncached"));
        // The fourth line after stone's state line is face 3's, and all four of its flags are true
        // for the full block.
        assertEquals("support 3 true true true true", lines.get(lines.indexOf("state " + id(Blocks.STONE) + " cached") + 4));
        // The bottom slab holds up only from below; the bars' cross covers each face's centre alone.
        int slab = lines.indexOf("state " + id(Blocks.STONE_SLAB) + " cached"), bars = lines.indexOf("state " + id(Blocks.IRON_BARS) + " cached");
        assertEquals(List.of("support 0 true true true true", "support 1 false false false false"), lines.subList(slab + 1, slab + 3));
        assertEquals(List.of("support 0 false true false false", "support 5 false true false false"), List.of(lines.get(bars + 1), lines.get(bars + 6)));
    }
}
