package za.co.weldedor.neroevents.event;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.protect.Footprint;

/**
 * The plug-in contract for one event type. The engine calls every entry point inside a guard, so
 * a throwing payload cancels or skips its own instance and nothing else.
 *
 * @param <C> the decoded config of a definition's {@code payload} body
 * @param <S> the live state of one instance
 */
public interface PayloadType<C extends PayloadConfig, S extends PayloadState> {

    Identifier id();

    /** Decodes a definition's {@code payload} body. */
    MapCodec<C> configCodec();

    /** Load-time warnings about a decoded config; they never drop the definition. */
    default List<String> validate(C config) {
        return List.of();
    }

    /**
     * Whether the scheduler may pick this definition at all right now: empty to go ahead, or the
     * reason it may not.
     */
    default Optional<String> preflight(SchedulerSnapshot snapshot, EventDefinition definition) {
        return Optional.empty();
    }

    /** The region an instance anchored at {@code anchor} may touch; protection is checked on it. */
    Footprint footprint(EventDefinition definition, C config, Identifier dimension, BlockPos anchor);

    /** A payload-chosen anchor for {@code bounds.kind = target}; empty when it has none. */
    default Optional<BlockPos> pickTarget(PayloadContext ctx, C config) {
        return Optional.empty();
    }

    S createState(EventInstance instance, C config);

    StartResult onStart(PayloadContext ctx, C config, S state);

    TickResult tick(PayloadContext ctx, C config, S state);

    /** The outcome when the instance's duration runs out before the payload resolved it. */
    default EventOutcome onTimeout(PayloadContext ctx, C config, S state) {
        return EventOutcome.EXPIRED;
    }

    /** Reverts whatever the payload placed; runs at most once per instance. */
    void onCleanup(PayloadContext ctx, C config, S state);

    CompoundTag saveState(S state);

    S loadState(EventInstance instance, C config, CompoundTag tag);

    /** Called after a restart for an instance that was ACTIVE, with the state from {@link #loadState}. */
    ResumeResult onResume(PayloadContext ctx, C config, S state);
}
