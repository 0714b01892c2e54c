// Stand-in for the game server's FenceGateBlock: a closed gate, a fence drawn across the whole block.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.AABB;

public class FenceGateBlock extends FenceBlock {
    public FenceGateBlock(Properties properties) {
        super(properties, new AABB(0, 0, 0.375, 1, 1, 0.625));
    }
}
