// Stand-in for the game server's AdvancementsFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public class AdvancementsFix {
    private static final Map<String, String> RENAMES = Map.of(
        "stand_in:story/first_lamp", "stand_in:story/light_up");
}
