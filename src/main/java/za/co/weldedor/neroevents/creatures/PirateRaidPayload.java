package za.co.weldedor.neroevents.creatures;

import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroevents.compat.creatures.CreaturesBridge;
import za.co.weldedor.neroevents.event.PayloadContext;

/**
 * Waves of NeroCreatures pirate types around an anchor.
 */
public final class PirateRaidPayload extends WavePayloadBase {
    public static final Identifier ID = Identifier.fromNamespaceAndPath(
            "neroevents", "pirate_raid");

    /** Production constructor: waves through {@link ServerCreatureWorld}. */
    public PirateRaidPayload(final CreaturesBridge bridge) {
        // This uses the same "payload:waves" source as the alien invasion, so the two differ only
        // by ID.
        super(ID, ServerCreatureWorld.factory(bridge, "payload:waves"));
    }

    /** Test constructor: runs the loop against a supplied {@link CreatureWorld}. */
    public PirateRaidPayload(final Function<PayloadContext, CreatureWorld> worlds,
            final BooleanSupplier available, final Predicate<Identifier> knownTypes) {
        // Availability and known creature types are given directly and not read from
        // NeroCreatures.
        super(ID, worlds, available, knownTypes);
    }
}
