// Stand-in for the game server's ResourceKey: the typed key of a registry or of one of its values.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {}
