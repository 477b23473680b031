package za.co.weldedor.neroevents.event;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A read-only snapshot of one instance at tick {@code now}, for chat, sounds, the HUD and console,
 * the link bus, the map and history. Built by {@link EventInstance#view}; the anchor is present
 * only when the definition's location is public.
 */
public record EventView(
        UUID instanceId,
        String shortId,
        Identifier definitionId,
        Identifier type,
        EventCategory category,
        Severity severity,
        String titleKey,
        String whatToDoKey,
        Identifier dimension,
        EventPhase phase,
        EventOrigin origin,
        long startsAt,
        long endsAt,
        long now,
        int participantCount,
        boolean votingOpen,
        int yes,
        int no,
        boolean locationPublic,
        @Nullable BlockPos publicAnchor,
        int progressDone,
        int progressTotal,
        @Nullable EventOutcome outcome,
        @Nullable String reason) {
}
