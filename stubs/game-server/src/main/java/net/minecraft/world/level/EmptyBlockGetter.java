// Stand-in for the game server's EmptyBlockGetter: a world with nothing in it.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE
}
