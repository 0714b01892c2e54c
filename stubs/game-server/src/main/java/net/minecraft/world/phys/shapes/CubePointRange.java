// Stand-in for the game server's CubePointRange: the coordinates 0, 1/n, ..., 1 of an axis divided evenly in n parts.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.AbstractDoubleList;

public final class CubePointRange extends AbstractDoubleList {
    private final int parts;

    public CubePointRange(int parts) {
        this.parts = parts;
    }

    @Override public double getDouble(int index) { return (double) index / parts; }

    @Override public int size() { return parts + 1; }
}
