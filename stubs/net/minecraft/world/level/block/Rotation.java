// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation (the host is not served here): quarter turns, saved by name.
package net.minecraft.world.level.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public static final Codec<Rotation> CODEC = Codec.STRING.comapFlatMap(s -> {
        for (Rotation r : values()) if (r.getSerializedName().equals(s)) return DataResult.success(r);
        return DataResult.error(() -> "Unknown rotation: " + s);
    }, Rotation::getSerializedName);

    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
