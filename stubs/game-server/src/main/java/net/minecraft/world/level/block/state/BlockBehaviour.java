// Stand-in for the game server's BlockBehaviour: what a block is made of and how its states answer.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    private final Properties properties;
    private final float friction, speedFactor, jumpFactor, bounceRestitution, fallDistanceReduction;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        friction = properties.friction;
        speedFactor = properties.speedFactor;
        jumpFactor = properties.jumpFactor;
        bounceRestitution = properties.bounceRestitution;
        fallDistanceReduction = properties.fallDistanceReduction;
    }

    public boolean hasDynamicShape() { return properties.dynamicShape; }

    public float getFriction() { return friction; }

    public float getSpeedFactor() { return speedFactor; }

    public float getJumpFactor() { return jumpFactor; }

    public float getBounceRestitution() { return bounceRestitution; }

    public float getFallDistanceReduction() { return fallDistanceReduction; }

    /** The block's outline; the collision and occlusion shapes follow it unless the properties say otherwise. */
    protected VoxelShape getShape(BlockState state) { return Shapes.block(); }

    protected VoxelShape getCollisionShape(BlockState state) { return properties.hasCollision ? getShape(state) : Shapes.empty(); }

    protected VoxelShape getOcclusionShape(BlockState state) { return properties.canOcclude ? getShape(state) : Shapes.empty(); }

    /** Whether the state's face on that side is left undrawn against the neighbour there; never, unless a block says so. */
    protected boolean skipRendering(BlockState state, BlockState neighbor, Direction direction) { return false; }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    protected boolean isSignalSource(BlockState state) { return false; }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    public static class Properties {
        private boolean forceSolidOn, forceSolidOff, replaceable, liquid, canOcclude = true, hasCollision = true, dynamicShape;
        private float friction = 0.6F, speedFactor = 1, jumpFactor = 1, bounceRestitution, fallDistanceReduction;
        private NoteBlockInstrument instrument = NoteBlockInstrument.HARP;

        public static Properties of() { return new Properties(); }

        public Properties forceSolidOn() { forceSolidOn = true; return this; }

        public Properties forceSolidOff() { forceSolidOff = true; return this; }

        public Properties replaceable() { replaceable = true; return this; }

        public Properties liquid() { liquid = true; return this; }

        public Properties noOcclusion() { canOcclude = false; return this; }

        public Properties noCollision() { hasCollision = false; return this; }

        public Properties dynamicShape() { dynamicShape = true; return this; }

        public Properties friction(float value) { friction = value; return this; }

        public Properties speedFactor(float value) { speedFactor = value; return this; }

        public Properties jumpFactor(float value) { jumpFactor = value; return this; }

        public Properties bounceRestitution(float value) { bounceRestitution = value; return this; }

        public Properties fallDistanceReduction(float value) { fallDistanceReduction = value; return this; }

        public Properties instrument(NoteBlockInstrument value) { instrument = value; return this; }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        /** null for a block with a dynamic shape. */
        private Cache cache;
        private boolean solid;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        /** Builds the shape cache (none for a dynamic shape) and the solid flag; run once the state is registered. */
        public void initCache() {
            if (!owner.hasDynamicShape()) cache = new Cache(owner.getCollisionShape(asState()));
            solid = calculateSolid();
        }

        private BlockState asState() { return (BlockState) this; }

        private Properties properties() { return ((BlockBehaviour) owner).properties; }

        /** Forced on or off by the properties, else solid when the collision shape (the cached one where there is a cache) is not empty. */
        private boolean calculateSolid() {
            if (properties().forceSolidOn) return true;
            if (properties().forceSolidOff) return false;
            // The game's own check is stricter: a state with no cache (a dynamic shape) is never
            // solid, and a non-empty collision shape counts only when its bounds are a full block
            // tall or large enough on average. Here any non-empty shape counts, including the
            // uncached one.
            return !(cache != null ? cache.collisionShape : owner.getCollisionShape(asState())).isEmpty();
        }

        public Block getBlock() { return owner; }

        public boolean is(Block block) { return owner == block; }

        public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.is(owner, tag); }

        public boolean skipRendering(BlockState neighbor, Direction direction) { return owner.skipRendering(asState(), neighbor, direction); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return cache != null ? cache.collisionShape : owner.getCollisionShape(asState());
        }

        public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }

        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) { return isFaceSturdy(level, pos, direction, SupportType.FULL); }

        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction, SupportType type) {
            return type.isSupporting(asState(), level, pos, direction);
        }

        public boolean canBeReplaced() { return properties().replaceable; }

        public boolean isSolid() { return solid; }

        public boolean liquid() { return properties().liquid; }

        public boolean canOcclude() { return properties().canOcclude; }

        public boolean isSolidRender() { return Block.isShapeFullBlock(owner.getOcclusionShape(asState())); }

        public VoxelShape getFaceOcclusionShape(Direction direction) { return owner.getOcclusionShape(asState()).getFaceShape(direction); }

        public boolean isAir() { return owner instanceof AirBlock; }

        /**
         * Here every block uses the full-occlusion test. In the game, each block's properties hold
         * this test, which by default asks whether the collision shape is a full block, and some
         * blocks, such as the redstone block, are never conductors.
         */
        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return isSolidRender(); }

        public boolean isSuffocating(BlockGetter level, BlockPos pos) { return Block.isShapeFullBlock(getCollisionShape(level, pos)); }

        public boolean isSignalSource() { return owner.isSignalSource(asState()); }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(asState(), level, pos, direction); }

        /** No block of the stand-in's set powers through the block it touches. */
        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) { return 0; }

        /** No block of the stand-in's set feeds a comparator. */
        public boolean hasAnalogOutputSignal() { return false; }

        public FluidState getFluidState() { return owner.getFluidState(asState()); }

        public NoteBlockInstrument instrument() { return properties().instrument; }

        private static final class Cache {
            private VoxelShape collisionShape;

            Cache(VoxelShape collisionShape) {
                this.collisionShape = collisionShape;
            }
        }
    }
}
