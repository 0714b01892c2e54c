// Stand-in for the game server's ItemStackSpawnEggFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public class ItemStackSpawnEggFix {
    private static final Map<String, String> MAP = Map.of(
        "Walker", "stand_in:walker_egg",
        "Glider", "stand_in:glider_egg");
}
