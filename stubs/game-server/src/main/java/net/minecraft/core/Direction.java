// Stand-in for the game server's Direction: the six sides of a block, each on an axis, facing its negative or positive end.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Locale;

public enum Direction {
    DOWN(Axis.Y, false), UP(Axis.Y, true), NORTH(Axis.Z, false), SOUTH(Axis.Z, true), WEST(Axis.X, false), EAST(Axis.X, true);

    private final Axis axis;
    private final boolean positive;

    Direction(Axis axis, boolean positive) {
        this.axis = axis;
        this.positive = positive;
    }

    public Axis getAxis() { return axis; }

    public boolean isPositive() { return positive; }

    /** Sides come in pairs, the negative one first. */
    public Direction getOpposite() { return values()[ordinal() ^ 1]; }

    public static Direction get(Axis axis, boolean positive) {
        return Arrays.stream(values()).filter(side -> side.axis == axis && side.positive == positive).findFirst().orElseThrow();
    }

    public enum Axis {
        X, Y, Z;

        public String getName() { return name().toLowerCase(Locale.ROOT); }

        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }
}
