// Stand-in for the game server's LevelDataGeneratorOptionsFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public class LevelDataGeneratorOptionsFix {
    private static final Map<String, String> MAP = Map.of(
        "1", "stand_in:meadow",
        "2", "stand_in:marsh");
}
