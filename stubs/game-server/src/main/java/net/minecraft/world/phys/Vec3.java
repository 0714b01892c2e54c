// Stand-in for the game server's Vec3: a point or vector in double coordinates.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;

public class Vec3 {
    public final double x, y, z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double get(Direction.Axis axis) { return axis.choose(x, y, z); }
}
