// Stand-in for the game server's EntityCodSalmonFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public class EntityCodSalmonFix {
    private static final Map<String, String> RENAMED_IDS = Map.of(
        "stand_in:fish", "stand_in:trout");
    private static final Map<String, String> RENAMED_EGG_IDS = Map.of(
        "stand_in:fish_egg", "stand_in:trout_egg");
}
