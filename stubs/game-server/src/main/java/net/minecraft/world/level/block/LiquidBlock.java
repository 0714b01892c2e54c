// Stand-in for the game server's LiquidBlock: a fluid as a block, its level 0 the source and 8 and above falling.
package net.minecraft.world.level.block;

import java.util.stream.IntStream;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    public static final Property<Integer> LEVEL = new Property<>("level", IntStream.rangeClosed(0, 15).boxed().toList());
    private final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, Properties properties) {
        super(properties, LEVEL);
        this.fluid = fluid;
    }

    /** Level 0 is the source; 1 to 7 flow with 8 - level left; 8 and above fall, full. */
    @Override protected FluidState getFluidState(BlockState state) {
        int level = state.getValue(LEVEL);
        if (level == 0) return fluid.defaultFluidState();
        return fluid.getFlowing().defaultFluidState().setValue(FlowingFluid.FALLING, level >= 8).setValue(FlowingFluid.LEVEL, level >= 8 ? 8 : 8 - level);
    }

    /** Faces between two states of the same liquid are not drawn. */
    @Override protected boolean skipRendering(BlockState state, BlockState neighbor, Direction direction) { return neighbor.is(this); }
}
