// Stand-in for Minecraft's net.minecraft.world.item.Rarity (the host is not served here).
package net.minecraft.world.item;

public enum Rarity { COMMON, UNCOMMON }
