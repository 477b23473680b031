// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents (the host is not served here): the sounds this mod names.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent METAL_HIT = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block.metal.hit"));
    public static final SoundEvent METAL_BREAK = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block.metal.break"));

    private SoundEvents() {}
}
