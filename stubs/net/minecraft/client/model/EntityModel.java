// Stand-in for Minecraft's net.minecraft.client.model.EntityModel (the host is not served here): only the members this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public abstract class EntityModel<S extends EntityRenderState> {
    protected final ModelPart root;

    protected EntityModel(ModelPart root) {
        this.root = root;
    }

    public ModelPart root() {
        return root;
    }

    public RenderType renderType(Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }

    /** Poses the parts for the state; the base puts every part back to its built pose. */
    public void setupAnim(S state) {
        root.resetPose();
    }
}
