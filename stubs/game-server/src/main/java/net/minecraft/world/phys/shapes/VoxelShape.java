// Stand-in for the game server's VoxelShape: the cells of a grid that are full, between coordinates given on each axis.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final DiscreteVoxelShape shape;
    /** Per axis, the cell boundaries: cell i lies between coordinates i and i + 1. */
    private final DoubleList[] coords;

    public VoxelShape(DiscreteVoxelShape shape, DoubleList x, DoubleList y, DoubleList z) {
        this.shape = shape;
        coords = new DoubleList[] {x, y, z};
    }

    public DoubleList getCoords(Direction.Axis axis) { return coords[axis.ordinal()]; }

    public boolean isEmpty() { return shape.isEmpty(); }

    /** +Infinity for an empty shape. */
    public double min(Direction.Axis axis) {
        int index = shape.firstFull(axis);
        return index < shape.getSize(axis) ? getCoords(axis).getDouble(index) : Double.POSITIVE_INFINITY;
    }

    /** -Infinity for an empty shape. */
    public double max(Direction.Axis axis) {
        int index = shape.lastFull(axis);
        return index > 0 ? getCoords(axis).getDouble(index) : Double.NEGATIVE_INFINITY;
    }

    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for an empty shape");
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z), max(Direction.Axis.X), max(Direction.Axis.Y),
                max(Direction.Axis.Z));
    }

    /** The full cells merged into boxes: from each cell not yet taken, a box grows along z, then y, then x over full untaken cells. */
    public List<AABB> toAabbs() {
        BitSet taken = new BitSet();
        List<AABB> boxes = new ArrayList<>();
        for (int x = 0; x < shape.getXSize(); x++) for (int y = 0; y < shape.getYSize(); y++) for (int z = 0; z < shape.getZSize(); z++) {
            if (!free(taken, x, x + 1, y, y + 1, z, z + 1)) continue;
            int x1 = x + 1, y1 = y + 1, z1 = z + 1;
            while (free(taken, x, x + 1, y, y + 1, z1, z1 + 1)) z1++;
            while (free(taken, x, x + 1, y1, y1 + 1, z, z1)) y1++;
            while (free(taken, x1, x1 + 1, y, y1, z, z1)) x1++;
            for (int i = x; i < x1; i++) for (int j = y; j < y1; j++) taken.set(cell(i, j, z), cell(i, j, z1));
            boxes.add(new AABB(coords[0].getDouble(x), coords[1].getDouble(y), coords[2].getDouble(z), coords[0].getDouble(x1), coords[1].getDouble(y1),
                    coords[2].getDouble(z1)));
        }
        return boxes;
    }

    private boolean free(BitSet taken, int x0, int x1, int y0, int y1, int z0, int z1) {
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++) {
            if (!shape.isFull(x, y, z) || taken.get(cell(x, y, z))) return false;
        }
        return true;
    }

    private int cell(int x, int y, int z) { return (x * shape.getYSize() + y) * shape.getZSize() + z; }

    public VoxelShape move(BlockPos pos) {
        double[] offset = {pos.getX(), pos.getY(), pos.getZ()};
        DoubleList[] moved = new DoubleList[3];
        for (int axis = 0; axis < 3; axis++) {
            double[] values = coords[axis].toDoubleArray();
            for (int i = 0; i < values.length; i++) values[i] += offset[axis];
            moved[axis] = Shapes.coords(values);
        }
        return new VoxelShape(shape, moved[0], moved[1], moved[2]);
    }

    /**
     * The side's face: the cells that the side's plane cuts (those just inside the block at that side), kept within the block's
     * square on the other two axes and drawn through the block's whole depth. Empty when the shape does not reach the plane.
     */
    public VoxelShape getFaceShape(Direction direction) {
        int axis = direction.getAxis().ordinal();
        DoubleList along = coords[axis];
        int layer = -1;
        for (int i = 0; i + 1 < along.size(); i++) {
            if (direction.isPositive() ? along.getDouble(i) < 1 && along.getDouble(i + 1) >= 1 : along.getDouble(i) <= 0 && along.getDouble(i + 1) > 0) layer = i;
        }
        int[] size = {shape.getXSize(), shape.getYSize(), shape.getZSize()};
        size[axis] = 1;
        DiscreteVoxelShape face = new DiscreteVoxelShape(size[0], size[1], size[2]);
        for (int x = 0; x < size[0]; x++) for (int y = 0; y < size[1]; y++) for (int z = 0; z < size[2]; z++) {
            int[] cell = {x, y, z};
            cell[axis] = layer;
            boolean inSquare = shape.isFull(cell[0], cell[1], cell[2]);
            for (int other = 0; other < 3; other++) {
                if (other == axis) continue;
                double middle = (coords[other].getDouble(cell[other]) + coords[other].getDouble(cell[other] + 1)) / 2;
                inSquare &= middle > 0 && middle < 1;
            }
            if (inSquare) face.fill(x, y, z);
        }
        DoubleList[] faceCoords = coords.clone();
        faceCoords[axis] = new CubePointRange(1);
        return new VoxelShape(face, faceCoords[0], faceCoords[1], faceCoords[2]);
    }

    /** How far the box may move by amount along the axis before it meets one of the shape's boxes; boxes it already overlaps do not stop it. */
    public double collide(Direction.Axis axis, AABB box, double amount) {
        for (AABB part : toAabbs()) {
            boolean across = true;
            for (Direction.Axis other : Direction.Axis.values()) {
                if (other != axis) across &= part.min(other) < box.max(other) && part.max(other) > box.min(other);
            }
            if (!across) continue;
            if (amount > 0 && part.min(axis) >= box.max(axis)) amount = Math.min(amount, part.min(axis) - box.max(axis));
            else if (amount < 0 && part.max(axis) <= box.min(axis)) amount = Math.max(amount, part.max(axis) - box.min(axis));
        }
        return amount;
    }

    /**
     * Where the segment from start to end first enters the shape placed at pos, and through which face; null for a miss. A start
     * already inside a box hits there, marked inside.
     */
    public BlockHitResult clip(Vec3 start, Vec3 end, BlockPos pos) {
        BlockHitResult first = null;
        double firstTime = Double.POSITIVE_INFINITY;
        for (AABB part : move(pos).toAabbs()) {
            double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
            Direction face = Direction.UP;
            for (Direction.Axis axis : Direction.Axis.values()) {
                double from = start.get(axis), step = end.get(axis) - from;
                if (step == 0) {
                    if (from < part.min(axis) || from > part.max(axis)) exit = Double.NEGATIVE_INFINITY;
                    continue;
                }
                double near = ((step > 0 ? part.min(axis) : part.max(axis)) - from) / step;
                if (near > enter) {
                    enter = near;
                    face = Direction.get(axis, step < 0);
                }
                exit = Math.min(exit, ((step > 0 ? part.max(axis) : part.min(axis)) - from) / step);
            }
            if (enter > exit || exit < 0 || enter > 1) continue;
            if (enter < 0) return new BlockHitResult(start, face, true);
            if (enter < firstTime) {
                firstTime = enter;
                first = new BlockHitResult(new Vec3(start.x + (end.x - start.x) * enter, start.y + (end.y - start.y) * enter,
                        start.z + (end.z - start.z) * enter), face, false);
            }
        }
        return first;
    }

    /** The point of the shape nearest to the given one; empty for an empty shape. */
    public Optional<Vec3> closestPointTo(Vec3 point) {
        Vec3 closest = null;
        double best = Double.POSITIVE_INFINITY;
        for (AABB part : toAabbs()) {
            Vec3 candidate = new Vec3(clamp(point.x, part.minX, part.maxX), clamp(point.y, part.minY, part.maxY), clamp(point.z, part.minZ, part.maxZ));
            double dx = candidate.x - point.x, dy = candidate.y - point.y, dz = candidate.z - point.z, distance = dx * dx + dy * dy + dz * dz;
            if (distance < best) {
                best = distance;
                closest = candidate;
            }
        }
        return Optional.ofNullable(closest);
    }

    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }

    /** The index of the last coordinate at or below the value: -1 below the first, the cell count at or past the last. */
    private int findIndex(Direction.Axis axis, double value) {
        DoubleList along = getCoords(axis);
        int index = -1;
        while (index + 1 < along.size() && along.getDouble(index + 1) <= value) index++;
        return index;
    }

    boolean contains(double x, double y, double z) {
        return shape.isFull(findIndex(Direction.Axis.X, x), findIndex(Direction.Axis.Y, y), findIndex(Direction.Axis.Z, z));
    }
}
