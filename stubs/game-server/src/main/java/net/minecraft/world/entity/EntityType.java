// Stand-in for the game server's EntityType: a kind of entity.
package net.minecraft.world.entity;

public class EntityType<T> {}
