// Stand-in for the game server's FlowingFluid: a fluid as its source (always full) and its flowing form (a level of 1 to 8).
package net.minecraft.world.level.material;

import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public class FlowingFluid extends Fluid {
    public static final Property<Boolean> FALLING = new Property<>("falling", List.of(false, true));
    public static final Property<Integer> LEVEL = new Property<>("level", List.of(1, 2, 3, 4, 5, 6, 7, 8));
    /** The flowing form of this source, or null when this is the flowing form. */
    private final FlowingFluid flowing;

    public FlowingFluid(FlowingFluid flowing) {
        super(flowing == null ? new Property<?>[] {FALLING, LEVEL} : new Property<?>[] {FALLING});
        this.flowing = flowing;
    }

    public FlowingFluid getFlowing() { return flowing == null ? this : flowing; }

    @Override public int getAmount(FluidState state) { return flowing == null ? state.getValue(LEVEL) : 8; }
}
