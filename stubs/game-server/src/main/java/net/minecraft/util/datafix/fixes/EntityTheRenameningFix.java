// Stand-in for the game server's EntityTheRenameningFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public class EntityTheRenameningFix {
    private static final Map<String, String> RENAMED_IDS = Map.of(
        "stand_in:drifter_old", "stand_in:drifter");
    private static final Map<String, String> RENAMED_BLOCKS = Map.of(
        "stand_in:old_rug", "stand_in:rug");
}
