package dev.obrilio.parity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.block.Block;

/** Binds the block tags of a work folder's tags.json before the face-visibility and movement oracles query them. */
public final class VanillaHeightmapOracle {
    /**
     * tags maps each tag id (such as "minecraft:fences") to an array of block ids. The tags it names replace every bound block
     * tag, through the same reload VanillaMovementRegistryOracle uses, so that state.is(tag) answers from them. A block id the
     * registry lacks fails with its name.
     */
    static void bindTags(JsonObject tags) {
        Map<TagKey<Block>, List<Holder<Block>>> bound = new HashMap<>();
        for (Map.Entry<String, JsonElement> tag : tags.entrySet()) {
            List<Holder<Block>> blocks = new ArrayList<>();
            for (JsonElement id : tag.getValue().getAsJsonArray()) {
                Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id.getAsString()))
                        .orElseThrow(() -> new IllegalArgumentException("Unknown block " + id.getAsString() + " in tag " + tag.getKey()));
                blocks.add(block.builtInRegistryHolder());
            }
            bound.put(new TagKey<>(Registries.BLOCK, Identifier.parse(tag.getKey())), blocks);
        }
        BuiltInRegistries.BLOCK.prepareTagReload(new TagLoader.LoadResult<>(Registries.BLOCK, bound)).apply();
    }
}
