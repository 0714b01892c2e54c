/*
 * Checks the face visibility oracle's export and faces modes. Both run through main after
 * tags.json is written, because the oracle binds block tags from that file before querying. Export
 * writes collision and occlusion NBT files and definitions.json, keyed by block id. The faces mode
 * reads pairs.txt, one pair of state ids per line, and writes faces.txt with each pair twice,
 * first without and then with cutout leaves, each line ending in two masks.
 */
package dev.obrilio.parity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.Test;

public class VanillaFaceVisibilityOracleTest extends OracleTest {
    /**
     * Binds only iron bars to minecraft:bars; every other bound block tag is replaced by this
     * file's contents.
     */
    static final String TAGS = "{\"minecraft:bars\": [\"minecraft:iron_bars\"]}";

    @Test
    public void exportWritesTheCollisionFilesTheOcclusionAndEachBlocksDefinition() throws Exception {
        write("tags.json", TAGS);
        VanillaFaceVisibilityOracle.main(new String[] {"export", directory().toString()});
        nbt("cached-collision.nbt");
        // The occlusion file has one cached_shapes entry per registered state, while the collision
        // file is only parsed.
        assertEquals(Block.BLOCK_STATE_REGISTRY.size(), ((List<?>) nbt("occlusion.nbt").get("cached_shapes")).size());
        JsonObject definitions = JsonParser.parseString(Files.readString(directory().resolve("definitions.json"))).getAsJsonObject();
        assertEquals(BuiltInRegistries.BLOCK.size(), definitions.size());
        // Key order within a definition is not fixed, so a definition is compared as a parsed object.
        assertEquals(JsonParser.parseString("{\"rule\":\"bars\",\"can_occlude\":false,\"bars_tag\":true,\"default\":" + id(Blocks.IRON_BARS) + ",\"states\":["
                + id(Blocks.IRON_BARS) + "]}"), definitions.get("minecraft:iron_bars"));
        assertEquals("never leaves liquid", String.join(" ", List.of("stone", "oak_leaves", "water").stream()
                .map(block -> definitions.getAsJsonObject("minecraft:" + block).get("rule").getAsString()).toList()));
        // Water's definition lists 16 states of its block, one per state the block has.
        assertEquals(16, definitions.getAsJsonObject("minecraft:water").getAsJsonArray("states").size());
    }

    @Test
    public void modeWritesTheSkipAndRenderMasksOfEachPairWithoutAndWithCutoutLeaves() throws Exception {
        write("tags.json", TAGS);
        // Each pair is two state ids separated by a space; the slab pair puts the bottom slab
        // first and stone second.
        String leaves = id(Blocks.OAK_LEAVES) + " " + id(Blocks.OAK_LEAVES), stone = id(Blocks.STONE) + " " + id(Blocks.STONE);
        String bars = id(Blocks.IRON_BARS) + " " + id(Blocks.IRON_BARS), slab = id(Blocks.STONE_SLAB) + " " + id(Blocks.STONE);
        write("pairs.txt", leaves, stone, bars, slab);
        // Only the leaves pair changes its masks between the false and true lines; the other pairs
        // keep the same masks in both.
        VanillaFaceVisibilityOracle.main(new String[] {"faces", directory().toString()});
        // Opaque leaves hide the faces between leaves; bars hide theirs toward bars; stone hides every face against stone; the
        // bottom slab's top face lies inside its block, so stone does not hide it.
        assertEquals(List.of(leaves + " false 63 0", leaves + " true 0 63", stone + " false 0 0", stone + " true 0 0", bars + " false 63 0", bars + " true 63 0",
                slab + " false 0 2", slab + " true 0 2"), lines("faces.txt"));
    }

    @Test
    public void bindingTagsFailsOnABlockTheRegistryLacks() throws Exception {
        // The registry here lacks minecraft:glass_pane, so the lookup in bindTags throws, and its
        // message names the block.
        write("tags.json", "{\"minecraft:bars\": [\"minecraft:iron_bars\", \"minecraft:glass_pane\"]}");
        Exception failure = assertThrows(IllegalArgumentException.class, () -> VanillaFaceVisibilityOracle.main(new String[] {"export", directory().toString()}));
        assertTrue(failure.getMessage(), failure.getMessage().contains("minecraft:glass_pane"));
    }
}
