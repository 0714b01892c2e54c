// Stand-in for the game server's Shapes: shapes made from boxes, and shapes joined cell by cell.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.stream.DoubleStream;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new CubeVoxelShape(new DiscreteVoxelShape(1, 1, 1));
    private static final VoxelShape BLOCK;

    static {
        DiscreteVoxelShape cell = new DiscreteVoxelShape(1, 1, 1);
        cell.fill(0, 0, 0);
        BLOCK = new CubeVoxelShape(cell);
    }

    /** Whether a point belongs to the joined shape, from whether it belongs to the first and to the second. */
    public interface Op {
        boolean apply(boolean first, boolean second);
    }

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    /**
     * A box inside the block with sides on the grid of sixteenths becomes a CubeVoxelShape on the coarsest halving grid that
     * holds it (the whole block is block()); any other box is one cell between its own coordinates.
     */
    public static VoxelShape create(AABB box) {
        double[] min = {box.minX, box.minY, box.minZ}, max = {box.maxX, box.maxY, box.maxZ};
        if (min[0] >= max[0] || min[1] >= max[1] || min[2] >= max[2]) return EMPTY;
        int[] parts = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            for (int n = 1; n <= 16 && parts[axis] == 0; n *= 2) {
                if (min[axis] >= 0 && max[axis] <= 1 && min[axis] * n == Math.rint(min[axis] * n) && max[axis] * n == Math.rint(max[axis] * n)) parts[axis] = n;
            }
        }
        if (parts[0] == 0 || parts[1] == 0 || parts[2] == 0) {
            DiscreteVoxelShape cell = new DiscreteVoxelShape(1, 1, 1);
            cell.fill(0, 0, 0);
            return new VoxelShape(cell, coords(new double[] {min[0], max[0]}), coords(new double[] {min[1], max[1]}), coords(new double[] {min[2], max[2]}));
        }
        if (parts[0] * parts[1] * parts[2] == 1) return BLOCK;
        DiscreteVoxelShape cells = new DiscreteVoxelShape(parts[0], parts[1], parts[2]);
        for (int x = (int) (min[0] * parts[0]); x < max[0] * parts[0]; x++) for (int y = (int) (min[1] * parts[1]); y < max[1] * parts[1]; y++) {
            for (int z = (int) (min[2] * parts[2]); z < max[2] * parts[2]; z++) cells.fill(x, y, z);
        }
        return new CubeVoxelShape(cells);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        return first.isEmpty() ? second : second.isEmpty() ? first : join(first, second, (a, b) -> a || b);
    }

    /** On the grid of both shapes' coordinates, each cell is full when op says so for its centre. */
    public static VoxelShape join(VoxelShape first, VoxelShape second, Op op) {
        double[][] merged = new double[3][];
        for (Direction.Axis axis : Direction.Axis.values()) {
            merged[axis.ordinal()] = DoubleStream.concat(DoubleStream.of(first.getCoords(axis).toDoubleArray()), DoubleStream.of(second.getCoords(axis).toDoubleArray()))
                    .sorted().distinct().toArray();
        }
        DiscreteVoxelShape cells = new DiscreteVoxelShape(merged[0].length - 1, merged[1].length - 1, merged[2].length - 1);
        for (int x = 0; x + 1 < merged[0].length; x++) for (int y = 0; y + 1 < merged[1].length; y++) for (int z = 0; z + 1 < merged[2].length; z++) {
            double cx = (merged[0][x] + merged[0][x + 1]) / 2, cy = (merged[1][y] + merged[1][y + 1]) / 2, cz = (merged[2][z] + merged[2][z + 1]) / 2;
            if (op.apply(first.contains(cx, cy, cz), second.contains(cx, cy, cz))) cells.fill(x, y, z);
        }
        return new VoxelShape(cells, coords(merged[0]), coords(merged[1]), coords(merged[2]));
    }

    /** Coordinates that divide 0 to 1 evenly are held as a CubePointRange. */
    static DoubleList coords(double[] values) {
        int parts = values.length - 1;
        for (int i = 0; i <= parts; i++) {
            if (values[i] != (double) i / parts) return DoubleArrayList.wrap(values);
        }
        return new CubePointRange(parts);
    }
}
