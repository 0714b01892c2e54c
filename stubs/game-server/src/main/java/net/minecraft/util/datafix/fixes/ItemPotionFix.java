// Stand-in for the game server's ItemPotionFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

public class ItemPotionFix {
    private static final String[] POTIONS = {"stand_in:water", null, null, "stand_in:haste", null, null};
}
