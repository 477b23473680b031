// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput (the host is not served here): only the members this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

public interface ValueInput {
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    byte getByteOr(String key, byte fallback);
    double getDoubleOr(String key, double fallback);
    boolean getBooleanOr(String key, boolean fallback);
    String getStringOr(String key, String fallback);
    /** The value under the key decoded with the codec; empty when absent or undecodable. */
    <T> Optional<T> read(String key, Codec<T> codec);
}
