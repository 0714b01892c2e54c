// Stand-in for the game server's Bootstrap: fills the registries, once.
package net.minecraft.server;

import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    public static void bootStrap() {
        Blocks.bootStrap();
    }
}
