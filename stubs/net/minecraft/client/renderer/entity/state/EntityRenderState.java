// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState (the host is not served here): only the members this mod calls.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x, y, z;
    public int lightCoords = 0xF000F0;
    public double distanceToCameraSq;
}
