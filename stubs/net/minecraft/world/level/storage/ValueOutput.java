// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput (the host is not served here): only the members this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    void putInt(String key, int value);
    void putLong(String key, long value);
    void putByte(String key, byte value);
    void putDouble(String key, double value);
    void putBoolean(String key, boolean value);
    void putString(String key, String value);
    <T> void store(String key, Codec<T> codec, T value);
}
