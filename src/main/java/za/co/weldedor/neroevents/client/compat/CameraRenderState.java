package za.co.weldedor.neroevents.client.compat;

import net.minecraft.world.phys.Vec3;

/** Minimal {@code CameraRenderState} for submit-time world-relative rendering. */
public class CameraRenderState {
    /** Camera world position. */
    public Vec3 pos = Vec3.ZERO;

    /**
     * Leaves pos at Vec3.ZERO, the world origin, until assigned.
     */
    public CameraRenderState() {}

    public CameraRenderState(Vec3 pos) {
        this.pos = pos;
    }
}
