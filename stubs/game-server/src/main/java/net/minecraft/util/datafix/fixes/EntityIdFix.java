// Stand-in for the game server's EntityIdFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public class EntityIdFix {
    private static final Map<String, String> ID_MAP = Map.of(
        "Walker", "stand_in:walker",
        "Glider", "stand_in:glider");
}
