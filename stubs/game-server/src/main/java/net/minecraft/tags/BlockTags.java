// Stand-in for the game server's BlockTags: the block tags that the programs ask about.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> BARS = create("bars"), FENCES = create("fences"), WALLS = create("walls"), SUPPRESSES_BOUNCE = create("suppresses_bounce");

    private static TagKey<Block> create(String name) {
        return new TagKey<>(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
