// Stand-in for the game server's DiscreteVoxelShape: a grid of cells, each full or empty.
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

import net.minecraft.core.Direction;

public final class DiscreteVoxelShape {
    private final int[] size;
    private final BitSet cells = new BitSet();

    public DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        size = new int[] {xSize, ySize, zSize};
    }

    public int getXSize() { return size[0]; }

    public int getYSize() { return size[1]; }

    public int getZSize() { return size[2]; }

    int getSize(Direction.Axis axis) { return size[axis.ordinal()]; }

    /** False for a cell outside the grid. */
    public boolean isFull(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < size[0] && y < size[1] && z < size[2] && cells.get((x * size[1] + y) * size[2] + z);
    }

    void fill(int x, int y, int z) { cells.set((x * size[1] + y) * size[2] + z); }

    boolean isEmpty() { return cells.isEmpty(); }

    /** The lowest index along the axis of a full cell, or the axis size when no cell is full. */
    public int firstFull(Direction.Axis axis) {
        int first = getSize(axis);
        for (int cell = cells.nextSetBit(0); cell >= 0; cell = cells.nextSetBit(cell + 1)) first = Math.min(first, along(cell, axis));
        return first;
    }

    /** One past the highest index along the axis of a full cell, or 0 when no cell is full. */
    public int lastFull(Direction.Axis axis) {
        int last = 0;
        for (int cell = cells.nextSetBit(0); cell >= 0; cell = cells.nextSetBit(cell + 1)) last = Math.max(last, along(cell, axis) + 1);
        return last;
    }

    private int along(int cell, Direction.Axis axis) {
        return axis == Direction.Axis.X ? cell / (size[1] * size[2]) : axis == Direction.Axis.Y ? cell / size[2] % size[1] : cell % size[2];
    }
}
