// Stand-in for Minecraft's net.minecraft.core.UUIDUtil (the host is not served here): only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.UUID;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.STRING.comapFlatMap(s -> {
        try {
            return DataResult.success(UUID.fromString(s));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Not a UUID: " + s);
        }
    }, UUID::toString);

    private UUIDUtil() {}
}
