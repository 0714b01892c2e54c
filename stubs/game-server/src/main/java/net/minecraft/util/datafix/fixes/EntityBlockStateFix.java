// Stand-in for the game server's EntityBlockStateFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public class EntityBlockStateFix {
    private static final Map<String, Integer> MAP = Map.of("stand_in:lamp", 3, "stand_in:rug", 7);
}
