// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeListBuilder (the host is not served here): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    final List<float[]> cubes = new ArrayList<>();
    private int u, v;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    /** A box by origin and size, with the texture offset set before it. */
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        cubes.add(new float[] {x, y, z, w, h, d, u, v});
        return this;
    }
}
