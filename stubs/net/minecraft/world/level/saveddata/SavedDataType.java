// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType (the host is not served here): a saved-data id with its constructor and codec.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec) {
}
