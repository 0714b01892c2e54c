// Stand-in for the game server's ItemSpawnEggFix: only the table the exporter reads, with made-up entries.
package net.minecraft.util.datafix.fixes;

public class ItemSpawnEggFix {
    private static final String[] ID_TO_ENTITY = {null, null, "stand_in:walker", null, null, "stand_in:glider", null, null};
}
