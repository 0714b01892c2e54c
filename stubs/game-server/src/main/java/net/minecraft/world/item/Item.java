// Stand-in for the game server's Item.
package net.minecraft.world.item;

public class Item {}
