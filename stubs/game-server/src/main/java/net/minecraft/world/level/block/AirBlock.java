// Stand-in for the game server's AirBlock: nothing there.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class AirBlock extends Block {
    public AirBlock(Properties properties) {
        super(properties);
    }

    /**
     * Takes only the state; the server's getShape also takes the level, position and collision
     * context.
     */
    @Override protected VoxelShape getShape(BlockState state) { return Shapes.empty(); }
}
