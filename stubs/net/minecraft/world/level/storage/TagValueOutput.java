// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput (the host is not served here): a ValueOutput writing an NBT compound (the host's saves use it).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput implements ValueOutput {
    private final CompoundTag tag = new CompoundTag();

    private TagValueOutput() { }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) { return new TagValueOutput(); }

    public CompoundTag buildResult() { return tag; }

    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putLong(String key, long value) { tag.putLong(key, value); }
    @Override public void putByte(String key, byte value) { tag.putByte(key, value); }
    @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
    @Override public void putString(String key, String value) { tag.putString(key, value); }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        // A value that fails to encode is dropped silently; the game reports the failure to the
        // problem reporter.
        codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(t -> tag.put(key, t));
    }
}
