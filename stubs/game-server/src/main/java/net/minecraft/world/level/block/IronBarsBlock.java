// Stand-in for the game server's IronBarsBlock: two thin panes crossing at the block's middle.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class IronBarsBlock extends Block {
    private static final VoxelShape SHAPE = Shapes.or(Shapes.create(new AABB(0.4375, 0, 0, 0.5625, 1, 1)), Shapes.create(new AABB(0, 0, 0.4375, 1, 1, 0.5625)));

    public IronBarsBlock(Properties properties) {
        super(properties);
    }

    @Override protected VoxelShape getShape(BlockState state) { return SHAPE; }

    /** Faces toward bars (the bars tag) are not drawn. */
    @Override protected boolean skipRendering(BlockState state, BlockState neighbor, Direction direction) { return neighbor.is(BlockTags.BARS); }
}
