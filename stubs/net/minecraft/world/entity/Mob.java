// Stand-in for Minecraft's net.minecraft.world.entity.Mob (the host is not served here): a plain living creature of a registered type (the host's zombies, skeletons and so on); it stands where it is put.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }
}
