// Stand-in for the game server's RecipesFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import java.util.Map;

public class RecipesFix {
    private static final Map<String, String> RECIPES = Map.of(
        "lamp", "stand_in:lamp",
        "rug", "stand_in:rug");
}
