// Stand-in for the game server's SupportType: how much of a face must be solid to hold something up.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public enum SupportType {
    /** The whole face. */
    FULL,
    /** A small square at the face's centre, 2/16 wide. */
    CENTER,
    /** A ring 2/16 wide around the face's edge. */
    RIGID;

    /** Whether the support shape's face on that side covers the part this type asks for. */
    public boolean isSupporting(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        Direction.Axis axis = direction.getAxis();
        VoxelShape needed = switch (this) {
            case FULL -> Shapes.block();
            case CENTER -> square(axis, 7 / 16.0, 9 / 16.0);
            case RIGID -> Shapes.join(Shapes.block(), square(axis, 2 / 16.0, 14 / 16.0), (whole, hole) -> whole && !hole);
        };
        VoxelShape face = state.getBlockSupportShape(level, pos).getFaceShape(direction);
        return Shapes.join(needed, face, (need, has) -> need && !has).isEmpty();
    }

    /** The square from min to max on the two other axes, through the block's whole depth on this one. */
    private static VoxelShape square(Direction.Axis axis, double min, double max) {
        double[] low = {min, min, min}, high = {max, max, max};
        low[axis.ordinal()] = 0;
        high[axis.ordinal()] = 1;
        return Shapes.create(new AABB(low[0], low[1], low[2], high[0], high[1], high[2]));
    }
}
