// Stand-in for the game server's BlockGetter: a world that blocks are asked about; the stand-in's blocks answer without it.
package net.minecraft.world.level;

public interface BlockGetter {}
