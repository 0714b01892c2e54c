/*
 * Runs the behaviour exporter with the output path as its only argument and reads back the one
 * JSON file it writes. The block list is checked against the registry, name by name and in order.
 * Single entries are then compared: water and the moving piston among blocks, two state rows, the
 * stone item, the fluid list, the water fluid definition and the fire ignite odds.
 */
package dev.obrilio.parity;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.Fluids;
import org.junit.Test;

public class VanillaBlockBehaviourExporterTest extends OracleTest {
    @Test
    public void exportWritesBlocksStatesItemsFluidsAndFire() throws Exception {
        Path file = directory().resolve("out.json");
        VanillaBlockBehaviourExporter.main(new String[] {file.toString()});
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        JsonArray blocks = root.getAsJsonArray("blocks");
        // names comes from the file and registered from BuiltInRegistries.BLOCK in its iteration
        // order, so the equality below checks both which blocks are present and their order.
        List<String> names = new ArrayList<>(), registered = new ArrayList<>();
        blocks.forEach(block -> names.add(block.getAsJsonObject().get("name").getAsString()));
        BuiltInRegistries.BLOCK.forEach(block -> registered.add(BuiltInRegistries.BLOCK.getKey(block).toString()));
        assertEquals(registered, names);
        // Compared as exact text, so any change in key order, class chain or field names in the
        // water entry fails here, not only a change of values.
        assertEquals("{\"name\":\"minecraft:water\",\"class\":[\"LiquidBlock\",\"Block\"],\"interfaces\":[],\"fields\":{\"fluid\":\"minecraft:water\"},"
                + "\"dynamic_shape\":false,\"item\":\"minecraft:water\"}", blocks.get(names.indexOf("minecraft:water")).toString());
        // The moving piston's shape is flagged dynamic, unlike water's false in the entry above.
        assertEquals(true, blocks.get(names.indexOf("minecraft:moving_piston")).getAsJsonObject().get("dynamic_shape").getAsBoolean());

        JsonArray states = root.getAsJsonArray("states");
        // Rows are indexed by state id, as states.get(id) below relies on, so the array needs
        // exactly one row per registered state, with no gaps.
        assertEquals(Block.BLOCK_STATE_REGISTRY.size(), states.size());
        // The redstone block: solid, conducting, a signal source and suffocating, 15 on every side; falling water: level 8, falling.
        assertEquals("[262143,77,0,0,false,16777215,0,false,\"HARP\"]", states.get(id(Blocks.REDSTONE_BLOCK)).toString());
        // Level 9 is set on the water block, and the row names the flowing water fluid by its
        // registry id, which is looked up at run time rather than written into the expected text.
        assertEquals("[0,33," + BuiltInRegistries.FLUID.getId(Fluids.FLOWING_WATER) + ",8,true,0,0,false,\"HARP\"]",
                states.get(Block.getId(Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 9))).toString());

        // Items are keyed by block id, fluids are listed in the order shown, and fire odds are
        // kept per block; each is compared as exact JSON text.
        assertEquals("{\"class\":[\"BlockItem\"],\"fields\":{\"block\":\"minecraft:stone\"}}", root.getAsJsonObject("items").get("minecraft:stone").toString());
        assertEquals("[\"minecraft:empty\",\"minecraft:flowing_water\",\"minecraft:water\"]", root.get("fluids").toString());
        assertEquals("{\"properties\":{\"falling\":[\"false\",\"true\"]},\"default\":{\"Name\":\"minecraft:water\",\"Properties\":{\"falling\":\"false\"}}}",
                root.getAsJsonObject("fluid_state_definitions").get("minecraft:water").toString());
        assertEquals("{\"minecraft:oak_leaves\":40,\"minecraft:oak_fence\":10,\"minecraft:oak_fence_gate\":10}", root.getAsJsonObject("fire").get("igniteOdds").toString());
    }
}
