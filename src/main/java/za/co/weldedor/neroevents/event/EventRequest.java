package za.co.weldedor.neroevents.event;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * An on-demand start request.
 *
 * @param definitionId    the event definition to start
 * @param dimension       the dimension to start it in
 * @param origin          who asked; never {@link EventOrigin#SCHEDULER}
 * @param requestedAnchor optional point to pin the event near, or {@code null}
 */
public record EventRequest(
    Identifier definitionId,
    Identifier dimension,
    EventOrigin origin,
    @Nullable BlockPos requestedAnchor
) {
    public EventRequest {
        // Only the origin is validated here; a null origin passes, and the identifiers and anchor
        // are not checked.
        if (origin == EventOrigin.SCHEDULER) {
            throw new IllegalArgumentException("The scheduler does not use requests");
        }
    }

    @Nullable
    public BlockPos requestedAnchor() {
        return requestedAnchor;
    }
}
