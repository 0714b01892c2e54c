// Stand-in for the game server's schema of data version 1460, with made-up ids.
package net.minecraft.util.datafix.schemas;

import com.mojang.datafixers.schemas.Schema;

import java.util.Map;

public class V1460 extends Schema {
    public V1460(int versionKey) {
        super(versionKey);
    }

    @Override
    public Map<String, Integer> registerEntities(Schema schema) {
        Map<String, Integer> map = super.registerEntities(schema);
        register(map, "stand_in:walker", "stand_in:glider", "stand_in:cart", "stand_in:drifter");
        return map;
    }
}
