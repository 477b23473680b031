package za.co.weldedor.neroevents.event;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

/**
 * The one optional-field rule of definition files: a field with a default ignores a bad value and
 * takes the default, while a field without one (an {@link Optional}) fails the decode on a bad
 * value, so {@link EventDefinitions} drops the definition and names it.
 */
public final class DefinitionFields {

    private DefinitionFields() {}

    /** An optional field with no default: absent is empty, a bad value is an error. */
    public static <A> MapCodec<Optional<A>> optional(Codec<A> codec, String name) {
        return codec.optionalFieldOf(name);
    }

    /** An optional field with a default: absent or bad, the default is used. */
    public static <A> MapCodec<A> optional(Codec<A> codec, String name, A defaultValue) {
        return codec.lenientOptionalFieldOf(name, defaultValue);
    }
}
