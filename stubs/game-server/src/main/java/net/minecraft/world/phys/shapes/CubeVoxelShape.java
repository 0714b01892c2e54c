// Stand-in for the game server's CubeVoxelShape: a shape on an even grid of the block, every axis a CubePointRange.
package net.minecraft.world.phys.shapes;

public final class CubeVoxelShape extends VoxelShape {
    public CubeVoxelShape(DiscreteVoxelShape shape) {
        super(shape, new CubePointRange(shape.getXSize()), new CubePointRange(shape.getYSize()), new CubePointRange(shape.getZSize()));
    }
}
