// Stand-in for the game server's ChunkStructuresTemplateRenameFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.util.Pair;

import java.util.Map;

public class ChunkStructuresTemplateRenameFix {
    private static final Map<String, Pair<String, Map<String, String>>> RENAMES = Map.of(
        "stand_in:hut_old", Pair.of("stand_in:hut", Map.of("Room", "stand_in:room", "Porch", "stand_in:porch")),
        "stand_in:well_old", Pair.of("stand_in:well", Map.of()));
}
