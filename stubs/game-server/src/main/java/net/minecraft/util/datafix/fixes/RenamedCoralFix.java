// Stand-in for the game server's RenamedCoralFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public class RenamedCoralFix {
    private static final Map<String, String> RENAMED_IDS = Map.of(
        "stand_in:blue_reef", "stand_in:tide_reef");
}
