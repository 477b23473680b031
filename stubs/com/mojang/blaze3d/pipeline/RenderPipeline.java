// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderPipeline (the host is not served here): only the members this mod calls.
package com.mojang.blaze3d.pipeline;

/** A named draw pipeline; only its name is kept. */
public record RenderPipeline(String name) {
}
