// Stand-in for the game server's ServerLevel: the server's level, here with no blocks in it (air everywhere).
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    /** Takes the shape of the server's constructor; the stand-in has none of the server parts it is given and keeps nothing. */
    public ServerLevel(Object a, Object b, Object c, Object d, Object e, Object f, boolean g, long h, List<?> i, boolean j) {}

    @Override public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
}
