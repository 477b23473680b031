// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities (the host is not served here): only the fields this mod reads and writes.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
