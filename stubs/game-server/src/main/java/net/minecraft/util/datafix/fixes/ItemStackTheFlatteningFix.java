// Stand-in for the game server's ItemStackTheFlatteningFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import java.util.Map;
import java.util.Set;

public class ItemStackTheFlatteningFix {
    private static final Map<String, String> MAP = Map.of(
        "stand_in:lamp.0", "stand_in:white_lamp",
        "stand_in:lamp.1", "stand_in:red_lamp");
    private static final Set<String> DAMAGE_IDS = Set.of("stand_in:lamp", "stand_in:rug");
}
