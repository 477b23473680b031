// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart (the host is not served here): only the
// members this mod calls. A posed part with its boxes and named children.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public boolean visible = true;
    private final List<float[]> cubes;
    private final Map<String, ModelPart> children;
    private final PartPose initial;

    public ModelPart(List<float[]> cubes, Map<String, ModelPart> children, PartPose pose) {
        this.cubes = cubes;
        this.children = children;
        this.initial = pose;
        resetPose();
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Back to the pose the part was built with, children included. */
    public void resetPose() {
        x = initial.x();
        y = initial.y();
        z = initial.z();
        xRot = initial.xRot();
        yRot = initial.yRot();
        zRot = initial.zRot();
        children.values().forEach(ModelPart::resetPose);
    }

    /** Boxes drawn by this part and its visible children. */
    public int visibleCubes() {
        if (!visible) return 0;
        return cubes.size() + children.values().stream().mapToInt(ModelPart::visibleCubes).sum();
    }
}
