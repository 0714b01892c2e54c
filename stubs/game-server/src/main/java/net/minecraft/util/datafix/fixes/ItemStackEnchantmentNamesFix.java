// Stand-in for the game server's ItemStackEnchantmentNamesFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public class ItemStackEnchantmentNamesFix {
    private static final Int2ObjectMap<String> MAP = new Int2ObjectOpenHashMap<>(
        new int[] {0, 5},
        new String[] {"stand_in:sturdy", "stand_in:swift"});
}
