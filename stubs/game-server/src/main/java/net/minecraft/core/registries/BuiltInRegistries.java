// Stand-in for the game server's BuiltInRegistries: the registries that Bootstrap fills.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>("air");
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>("air");
    public static final DefaultedRegistry<Fluid> FLUID = new DefaultedRegistry<>("empty");
    /** No block of the stand-in's set holds a particle type, so none is registered. */
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>();
}
