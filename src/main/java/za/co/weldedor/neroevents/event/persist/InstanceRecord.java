/*
 * Describes one event instance for persistence through a Mojang codec, with enum fields stored as
 * lowercase names. Only anchor, participant_count and payload_state may be absent, so a record
 * missing any other field, such as seed, fails to decode. The codec group's order must follow the
 * record components, because the canonical constructor is used directly.
 */
package za.co.weldedor.neroevents.event.persist;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.event.EventOrigin;
import za.co.weldedor.neroevents.event.EventPhase;

/**
 * The persisted state of one live event: identity, definition and payload type,
 * dimension and optional anchor, origin, seed, the absolute timeline, the
 * event-level phase, the participant count and the payload's opaque state.
 */
public record InstanceRecord(
        UUID id,
        Identifier definitionId,
        Identifier payloadType,
        Identifier dimension,
        Optional<BlockPos> anchor,
        EventOrigin origin,
        long seed,
        long createdAt,
        long startsAt,
        long endsAt,
        EventPhase phase,
        long phaseSince,
        int participantCount,
        CompoundTag payloadState
) {
    /**
     * Decoding upper-cases the stored string with Locale.ROOT before the lookup, and encoding
     * writes the lower-cased name, so names round-trip regardless of the server's default locale.
     */
    static <E extends Enum<E>> Codec<E> enumCodec(Class<E> enumType) {
        return Codec.STRING.comapFlatMap(name -> {
            try {
                // Enum.valueOf throws IllegalArgumentException for unknown names; catching it
                // turns a bad phase or origin into a DataResult error instead of an exception
                // during load.
                return DataResult.success(Enum.valueOf(enumType, name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException exception) {
                return DataResult.error(() -> "unknown " + enumType.getSimpleName() + " " + name);
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }

    public static final Codec<EventPhase> PHASE_CODEC = enumCodec(EventPhase.class);
    public static final Codec<EventOrigin> ORIGIN_CODEC = enumCodec(EventOrigin.class);

    /**
     * participant_count defaults to 0 and payload_state to a new empty CompoundTag when absent.
     */
    public static final Codec<InstanceRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(InstanceRecord::id),
            Identifier.CODEC.fieldOf("definition").forGetter(InstanceRecord::definitionId),
            Identifier.CODEC.fieldOf("payload_type").forGetter(InstanceRecord::payloadType),
            Identifier.CODEC.fieldOf("dimension").forGetter(InstanceRecord::dimension),
            BlockPos.CODEC.optionalFieldOf("anchor").forGetter(InstanceRecord::anchor),
            ORIGIN_CODEC.fieldOf("origin").forGetter(InstanceRecord::origin),
            Codec.LONG.fieldOf("seed").forGetter(InstanceRecord::seed),
            Codec.LONG.fieldOf("created_at").forGetter(InstanceRecord::createdAt),
            Codec.LONG.fieldOf("starts_at").forGetter(InstanceRecord::startsAt),
            Codec.LONG.fieldOf("ends_at").forGetter(InstanceRecord::endsAt),
            PHASE_CODEC.fieldOf("phase").forGetter(InstanceRecord::phase),
            Codec.LONG.fieldOf("phase_since").forGetter(InstanceRecord::phaseSince),
            Codec.INT.optionalFieldOf("participant_count", 0).forGetter(InstanceRecord::participantCount),
            CompoundTag.CODEC.optionalFieldOf("payload_state", new CompoundTag())
                    .forGetter(InstanceRecord::payloadState)
    ).apply(instance, InstanceRecord::new));
}
