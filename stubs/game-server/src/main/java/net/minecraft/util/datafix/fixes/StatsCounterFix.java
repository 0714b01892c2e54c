// Stand-in for the game server's StatsCounterFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import java.util.Map;
import java.util.Set;

/**
 * Not a DataFix, unlike the server's class, so nothing here rewrites any stats.
 */
public class StatsCounterFix {
    private static final Set<String> SPECIAL_OBJECTIVE_CRITERIA = Set.of("steps", "naps");
    private static final Set<String> SKIP = Set.of("stat.oldCounter");
    private static final Map<String, String> CUSTOM_MAP = Map.of(
        "stat.napsTaken", "stand_in:naps_taken",
        "stat.stepsWalked", "stand_in:steps_walked");
    private static final Map<String, String> ITEM_KEYS = Map.of(
        "stat.useItem", "stand_in:used",
        "stat.craftItem", "stand_in:crafted");
    private static final Map<String, String> ENTITY_KEYS = Map.of(
        "stat.metEntity", "stand_in:met");
    private static final Map<String, String> ENTITIES = Map.of(
        "Walker", "stand_in:walker",
        "Glider", "stand_in:glider");
}
