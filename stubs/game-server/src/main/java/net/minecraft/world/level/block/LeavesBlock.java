// Stand-in for the game server's LeavesBlock: leaves, drawn see-through (cutout) or opaque.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class LeavesBlock extends Block {
    private static boolean cutoutLeaves;

    public LeavesBlock(Properties properties) {
        super(properties);
    }

    public static void setCutoutLeaves(boolean cutout) { cutoutLeaves = cutout; }

    /** Opaque leaves hide the faces they share with leaves; see-through leaves show them. */
    @Override protected boolean skipRendering(BlockState state, BlockState neighbor, Direction direction) {
        return !cutoutLeaves && neighbor.getBlock() instanceof LeavesBlock;
    }
}
