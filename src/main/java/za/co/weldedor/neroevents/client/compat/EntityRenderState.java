package za.co.weldedor.neroevents.client.compat;

/** Entity render state; {@link #lightCoords} carries the light from extract to submit. */
public class EntityRenderState extends net.minecraft.client.renderer.entity.state.EntityRenderState {
    /** Packed light coordinates. */
    public int lightCoords;
}
