// Stand-in for the game server's RecipesRenameningFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public class RecipesRenameningFix {
    private static final Map<String, String> RECIPES = Map.of(
        "stand_in:lamp", "stand_in:bright_lamp");
}
