// Stand-in for the game server's FenceBlock: a post, whose collision stands half a block above the block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceBlock extends Block {
    private final VoxelShape shape, collision;

    public FenceBlock(Properties properties) {
        this(properties, new AABB(0.375, 0, 0.375, 0.625, 1, 0.625));
    }

    /** The box is the outline; the collision is the same box up to 1.5. */
    protected FenceBlock(Properties properties, AABB box) {
        super(properties);
        shape = Shapes.create(box);
        collision = Shapes.create(new AABB(box.minX, box.minY, box.minZ, box.maxX, 1.5, box.maxZ));
    }

    @Override protected VoxelShape getShape(BlockState state) { return shape; }

    @Override protected VoxelShape getCollisionShape(BlockState state) { return collision; }
}
