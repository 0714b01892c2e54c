// Stand-in for the game server's BlockHitResult: where a ray meets a block, through which face, and whether it started inside.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;

public class BlockHitResult {
    private final Vec3 location;
    private final Direction direction;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, boolean inside) {
        this.location = location;
        this.direction = direction;
        this.inside = inside;
    }

    public Vec3 getLocation() { return location; }

    public Direction getDirection() { return direction; }

    public boolean isInside() { return inside; }
}
