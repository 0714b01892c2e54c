// Stand-in for the game server's Blocks: the stand-in's small block set, registered as this class loads.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(Properties.of().noOcclusion().replaceable()));
    public static final Block STONE = register("stone", new Block(Properties.of().instrument(NoteBlockInstrument.BASEDRUM)));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(Properties.of().instrument(NoteBlockInstrument.BASEDRUM)));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.of().noOcclusion()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER,
            Properties.of().noCollision().noOcclusion().replaceable().liquid().forceSolidOn()));
    public static final FireBlock FIRE = register("fire", new FireBlock(Properties.of().noCollision().noOcclusion().replaceable()));
    public static final Block BUBBLE_COLUMN = register("bubble_column",
            new Block(Properties.of().noCollision().noOcclusion().replaceable().speedFactor(0.4F).jumpFactor(0.5F)));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(Properties.of().noOcclusion().dynamicShape()));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of().friction(0.8F)));
    public static final Block OAK_LEAVES = register("oak_leaves",
            new LeavesBlock(Properties.of().noOcclusion().forceSolidOff().bounceRestitution(0.3F).fallDistanceReduction(0.2F)));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(Properties.of().noOcclusion()));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(Properties.of().noOcclusion()));

    static {
        // The game's odds are 30 and 60 for oak leaves, and 5 and 20 for fences and gates.
        FIRE.setFlammable(OAK_LEAVES, 40, 50);
        FIRE.setFlammable(OAK_FENCE, 10, 15);
        FIRE.setFlammable(OAK_FENCE_GATE, 10, 15);
    }

    /** Does nothing itself: calling it loads this class, which registers the blocks. */
    public static void bootStrap() {}

    /** Registers the block, an item for it, and its states with their caches. */
    private static <B extends Block> B register(String name, B block) {
        Identifier key = Identifier.withDefaultNamespace(name);
        BuiltInRegistries.BLOCK.register(key, block);
        // Each block's item is made and registered right here. In the game, block items are
        // registered apart, in the item registry's own class.
        block.item = BuiltInRegistries.ITEM.register(key, new BlockItem(block));
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            Block.BLOCK_STATE_REGISTRY.add(state);
            state.initCache();
        }
        return block;
    }
}
