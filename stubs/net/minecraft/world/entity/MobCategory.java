// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory (the host is not served here): only the members this mod calls.
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, MISC }
