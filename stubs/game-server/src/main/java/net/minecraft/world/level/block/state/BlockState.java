// Stand-in for the game server's BlockState: one state of a block.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * One state of a block, encoded by FULL_CODEC under its block's registry key.
 */
public class BlockState extends BlockBehaviour.BlockStateBase {
    public static final Codec<BlockState> FULL_CODEC = codec(BuiltInRegistries.BLOCK);

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }
}
