package za.co.weldedor.neroevents.event;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.event.world.WorldView;
import za.co.weldedor.neroevents.protect.ProtectionQuery;

/** Payload callback context that also carries the server for guarded level lookups. */
public final class ServerPayloadContext extends EnginePayloadContext {
    /**
     * The server is kept rather than a level, so level() looks the dimension up on each call.
     */
    private final MinecraftServer server;

    public ServerPayloadContext(MinecraftServer server, EventInstance instance, WorldView world,
                                ProtectionQuery protection, EngineClock clock) {
        super(instance, world, protection, clock);
        this.server = server;
    }

    /**
     * level() returns null when the dimension is not loaded, so callers must check it.
     */
    public MinecraftServer server() { return server; }

    /** The event's level, or {@code null} when its dimension did not load. */
    @Nullable
    public ServerLevel level() { return server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension())); }
}
