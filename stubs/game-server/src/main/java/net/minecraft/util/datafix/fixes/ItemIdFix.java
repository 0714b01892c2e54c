// Stand-in for the game server's ItemIdFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public class ItemIdFix {
    private static final Int2ObjectMap<String> ITEM_NAMES = new Int2ObjectOpenHashMap<>(
        new int[] {1, 17},
        new String[] {"stand_in:lamp", "stand_in:rug"});
}
