// Stand-in for the game server's ParticleType: a kind of particle, named by its registry.
package net.minecraft.core.particles;

public class ParticleType<T> {}
