// Stand-in for the game server's Fluids: no fluid, flowing water and water, registered as this class loads.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new FlowingFluid(null));
    public static final FlowingFluid WATER = register("water", new FlowingFluid(FLOWING_WATER));

    private static <F extends Fluid> F register(String name, F fluid) {
        return BuiltInRegistries.FLUID.register(Identifier.withDefaultNamespace(name), fluid);
    }
}
