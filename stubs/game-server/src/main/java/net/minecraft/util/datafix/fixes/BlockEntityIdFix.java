// Stand-in for the game server's BlockEntityIdFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public class BlockEntityIdFix {
    private static final Map<String, String> ID_MAP = Map.of(
        "StandInChest", "stand_in:chest",
        "StandInSign", "stand_in:sign");
}
