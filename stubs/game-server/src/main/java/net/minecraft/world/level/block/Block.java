// Stand-in for the game server's Block: a registered block, its states and its item.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour {
    /** Every block's states, with ids from 0 in registration order. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    private final StateDefinition<Block, BlockState> stateDefinition;
    /** Set when the block is registered. */
    Item item;

    public Block(Properties properties, Property<?>... stateProperties) {
        super(properties);
        stateDefinition = new StateDefinition<>(this, BlockState::new, stateProperties);
    }

    public static int getId(BlockState state) { return BLOCK_STATE_REGISTRY.getId(state); }

    public static BlockState stateById(int id) { return BLOCK_STATE_REGISTRY.byId(id); }

    /** Whether the shape is exactly the whole block. */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        return Shapes.join(shape, Shapes.block(), (a, b) -> a != b).isEmpty();
    }

    /**
     * Whether the state's face on that side is drawn against the neighbour: not when the state skips it, nor when the neighbour's
     * occluding face covers all of it. A face that lies inside the block is always drawn.
     */
    public static boolean shouldRenderFace(BlockState state, BlockState neighbor, Direction direction) {
        if (state.skipRendering(neighbor, direction)) return false;
        VoxelShape face = state.getBlock().getShape(state).getFaceShape(direction);
        return face.isEmpty() || !Shapes.join(face, neighbor.getFaceOcclusionShape(direction.getOpposite()), (own, covered) -> own && !covered).isEmpty();
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return new Holder.Reference<>(new ResourceKey<>(BuiltInRegistries.BLOCK.getKey(this)), this);
    }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public final BlockState defaultBlockState() { return stateDefinition.getPossibleStates().get(0); }

    public Item asItem() { return item; }
}
