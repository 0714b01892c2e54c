package dev.obrilio.parity;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.Fluids;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VanillaBlockBehaviourExporterTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportWritesBlocksStatesItemsFluidsAndFire() throws Exception {
        Path file = folder.getRoot().toPath().resolve("out.json");
        VanillaBlockBehaviourExporter.main(new String[] {file.toString()});
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        List<String> names = new ArrayList<>();
        root.getAsJsonArray("blocks").forEach(block -> names.add(block.getAsJsonObject().get("name").getAsString()));
        List<String> registered = new ArrayList<>();
        BuiltInRegistries.BLOCK.forEach(block -> registered.add(BuiltInRegistries.BLOCK.getKey(block).toString()));
        assertEquals(registered, names);
        JsonObject water = root.getAsJsonArray("blocks").get(names.indexOf("minecraft:water")).getAsJsonObject();
        assertEquals("[\"LiquidBlock\",\"Block\"]", water.get("class").toString());
        assertEquals("{\"fluid\":\"minecraft:water\"}", water.get("fields").toString());
        assertEquals(true, root.getAsJsonArray("blocks").get(names.indexOf("minecraft:moving_piston")).getAsJsonObject().get("dynamic_shape").getAsBoolean());

        JsonArray states = root.getAsJsonArray("states");
        assertEquals(Block.BLOCK_STATE_REGISTRY.size(), states.size());
        // The redstone block: solid, conducting, a signal source and suffocating, 15 on every side; falling water: level 8, falling.
        assertEquals("[262143,77,0,0,false,16777215,0,false,\"HARP\"]", states.get(Block.getId(Blocks.REDSTONE_BLOCK.defaultBlockState())).toString());
        int flowing = BuiltInRegistries.FLUID.getId(Fluids.FLOWING_WATER);
        assertEquals("[0,33," + flowing + ",8,true,0,0,false,\"HARP\"]", states.get(Block.getId(Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 9))).toString());

        assertEquals("{\"class\":[\"BlockItem\"],\"fields\":{\"block\":\"minecraft:stone\"}}", root.getAsJsonObject("items").get("minecraft:stone").toString());
        assertEquals("[\"minecraft:empty\",\"minecraft:flowing_water\",\"minecraft:water\"]", root.get("fluids").toString());
        assertEquals("{\"properties\":{\"falling\":[\"false\",\"true\"]},\"default\":{\"Name\":\"minecraft:water\",\"Properties\":{\"falling\":\"false\"}}}",
                root.getAsJsonObject("fluid_state_definitions").get("minecraft:water").toString());
        assertEquals(Set.of("igniteOdds", "burnOdds"), root.getAsJsonObject("fire").keySet());
    }
}
