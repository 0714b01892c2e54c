// Stand-in for the game server's Entity: a thing at a position in a level, maybe standing on a supporting block.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    private Optional<BlockPos> mainSupportingBlockPos = Optional.empty();

    protected Entity(EntityType<?> type, Level level) {
        this.level = level;
    }

    protected void setLevel(Level level) { this.level = level; }

    public BlockPos blockPosition() { return new BlockPos(floor(position.x), floor(position.y), floor(position.z)); }

    /** The block under the feet (0.2 below them) in the column of blockPosition; in the air there, a fence, wall or gate below it instead. */
    public BlockPos getOnPosLegacy() {
        BlockPos below = below(blockPosition(), 0.2F);
        if (level.getBlockState(below).isAir() && reachesUp(level.getBlockState(below.below()))) return below.below();
        return below;
    }

    public BlockPos getOnPos() { return getOnPos(0.2F); }

    public BlockPos getBlockPosBelowThatAffectsMyMovement() { return getOnPos(0.5F); }

    /**
     * The block offset below the feet, in the supporting block's column when there is one (else blockPosition's). A supporting
     * fence, wall or gate (reaching up into the block above) or bounce-suppressing block is the answer itself, whatever the offset.
     */
    protected BlockPos getOnPos(float offset) {
        if (mainSupportingBlockPos.isEmpty()) return below(blockPosition(), offset);
        BlockPos support = mainSupportingBlockPos.get();
        BlockState state = level.getBlockState(support);
        return reachesUp(state) || state.is(BlockTags.SUPPRESSES_BOUNCE) ? support : below(support, offset);
    }

    /** The jump factor of the block at blockPosition, or where that is neutral (1), of the block below that affects movement. */
    protected float getBlockJumpFactor() {
        float factor = level.getBlockState(blockPosition()).getBlock().getJumpFactor();
        return factor == 1 ? level.getBlockState(getBlockPosBelowThatAffectsMyMovement()).getBlock().getJumpFactor() : factor;
    }

    /** Likewise for the speed factor, except that in water or a bubble column the block at blockPosition alone counts. */
    protected float getBlockSpeedFactor() {
        BlockState state = level.getBlockState(blockPosition());
        float factor = state.getBlock().getSpeedFactor();
        if (factor != 1 || state.is(Blocks.WATER) || state.is(Blocks.BUBBLE_COLUMN)) return factor;
        return level.getBlockState(getBlockPosBelowThatAffectsMyMovement()).getBlock().getSpeedFactor();
    }

    private BlockPos below(BlockPos column, float offset) { return new BlockPos(column.getX(), floor(position.y - offset), column.getZ()); }

    private static boolean reachesUp(BlockState state) {
        return state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS) || state.getBlock() instanceof FenceGateBlock;
    }

    private static int floor(double value) { return (int) Math.floor(value); }
}
