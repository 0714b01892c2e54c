// Stand-in for the game server's BlockStateData, with made-up blocks: old numeric state ids (block id times 16 plus data) to the state that replaces them, and old state names to their id.
package net.minecraft.util.datafix.fixes;

import com.google.gson.JsonObject;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

public final class BlockStateData {
    private static final Dynamic<?>[] MAP = new Dynamic<?>[64];
    private static final Dynamic<?>[] HEADS = new Dynamic<?>[MAP.length >> 4];
    private static final Object2IntMap<String> ID_BY_OLD_NAME = new Object2IntOpenHashMap<>();

    static {
        register(16, state("stand_in:lamp", "lit", "false"), state("stand_in:lamp"));
        register(18, state("stand_in:lamp", "lit", "true"), state("stand_in:lamp", "lit", "true"), state("stand_in:lit_lamp"));
        register(17, state("stand_in:lamp", "lit", "false"), state("stand_in:lamp", "lit", "false"));
        register(32, state("stand_in:rug", "color", "red", "thick", "true"), state("stand_in:rug", "color", "red"),
            state("stand_in:red_rug"));
        register(35, state("stand_in:rug", "color", "blue", "thick", "false"), state("stand_in:blue_rug"), state("stand_in:red_rug"));
        register(48, state("stand_in:stone"));
        // An id never registered holds the first state registered in its block of 16.
        for (int id = 0; id < MAP.length; id++) {
            if (MAP[id] == null) MAP[id] = HEADS[id >> 4];
        }
    }

    private BlockStateData() {}

    private static void register(int id, Dynamic<?> state, Dynamic<?>... oldStates) {
        MAP[id] = state;
        if (HEADS[id >> 4] == null) HEADS[id >> 4] = state;
        // The first registration of an old name keeps it.
        for (Dynamic<?> old : oldStates) {
            String name = old.get("Name").asString("");
            if (!ID_BY_OLD_NAME.containsKey(name)) ID_BY_OLD_NAME.put(name, id);
        }
    }

    /** A state with its Name and, when given, Properties as name and value pairs. */
    private static Dynamic<?> state(String name, String... properties) {
        JsonObject state = new JsonObject();
        state.addProperty("Name", name);
        if (properties.length > 0) {
            JsonObject values = new JsonObject();
            for (int i = 0; i < properties.length; i += 2) values.addProperty(properties[i], properties[i + 1]);
            state.add("Properties", values);
        }
        return new Dynamic<>(JsonOps.INSTANCE, state);
    }
}
