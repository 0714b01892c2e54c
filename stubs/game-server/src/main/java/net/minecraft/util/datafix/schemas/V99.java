// Stand-in for the game server's schema of data version 99, with made-up ids.
package net.minecraft.util.datafix.schemas;

import com.mojang.datafixers.schemas.Schema;

import java.util.Map;

public class V99 extends Schema {
    private static final Map<String, String> ITEM_TO_BLOCKENTITY = Map.of(
        "stand_in:chest_item", "StandInChest", "stand_in:sign_item", "StandInSign");

    public V99(int versionKey) {
        super(versionKey);
    }

    @Override
    public Map<String, Integer> registerEntities(Schema schema) {
        Map<String, Integer> map = super.registerEntities(schema);
        // The game's schema for this version registers many more entities; here only these three
        // are added.
        register(map, "StandInWalker", "StandInGlider", "StandInCart");
        return map;
    }

    @Override
    public Map<String, Integer> registerBlockEntities(Schema schema) {
        Map<String, Integer> map = super.registerBlockEntities(schema);
        register(map, "StandInChest", "StandInSign");
        return map;
    }
}
