/*
 * Static helpers that read and write values directly on the NBT compound behind a ValueInput or
 * ValueOutput view. Nested views reuse the parent's registries, and item lists are saved and
 * loaded through those same registries.
 */
package za.co.weldedor.neroevents.compat.mc;

import com.mojang.serialization.Codec;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.data.compat.ValueInput;
import za.co.weldedor.nerolandcore.data.compat.ValueOutput;

/** Value IO bridge over the underlying NBT compound. */
public final class Values {
    private Values() {}

    public static void putDouble(ValueOutput output, String key, double value) {
        output.tag().putDouble(key, value);
    }

    public static void putFloat(ValueOutput output, String key, float value) {
        output.tag().putFloat(key, value);
    }

    /**
     * A missing key yields the fallback, and getFloatOr and getByteOr below follow the same rule.
     */
    public static double getDoubleOr(ValueInput input, String key, double fallback) {
        return input.tag().getDoubleOr(key, fallback);
    }

    public static float getFloatOr(ValueInput input, String key, float fallback) {
        return input.tag().getFloatOr(key, fallback);
    }

    public static void putByte(ValueOutput output, String key, byte value) {
        output.tag().putByte(key, value);
    }

    public static byte getByteOr(ValueInput input, String key, byte fallback) {
        return input.tag().getByteOr(key, fallback);
    }

    public static <T> void storeNullable(ValueOutput output, String key, Codec<T> codec, @Nullable T value) {
        // A null value writes nothing and leaves the key absent, so readers must treat a missing
        // key as null or default.
        if (value != null) output.store(key, codec, value);
    }

    /**
     * Writes a new compound under {@code key} and returns a view over it.
     */
    public static ValueOutput child(ValueOutput output, String key) {
        CompoundTag sub = new CompoundTag();
        // The compound is attached to the parent before the view is returned, so callers need no
        // separate linking step.
        output.tag().put(key, sub);
        return ValueOutput.of(sub, output.registries());
    }

    /**
     * Gives a view over the compound at {@code key} when present, otherwise one over an empty compound.
     */
    public static ValueInput childOrEmpty(ValueInput input, String key) {
        // A missing key gives an empty compound, so reads through the returned view fall back to
        // their defaults instead of failing.
        return ValueInput.of(input.tag().getCompoundOrEmpty(key), input.registries());
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        ContainerHelper.saveAllItems(output.tag(), items, output.registries());
    }

    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        // The list's size decides which slots can be filled, so callers size it to the container's
        // slot count before loading.
        ContainerHelper.loadAllItems(input.tag(), items, input.registries());
    }
}
