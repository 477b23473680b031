package za.co.weldedor.neroevents.compat.opac;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.CompatHealth;
import za.co.weldedor.neroevents.compat.CompatServer;
import za.co.weldedor.neroevents.compat.ModPresence;
import za.co.weldedor.neroevents.event.EngineSettings;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.protect.ProtectionSources;

/**
 * The compat facade for Open Parties and Claims. Only the bridge implementation touches OPaC.
 *
 * OPaC contributes a protection source: an event whose footprint overlaps a server-claimed chunk is denied.
 */
public final class OpacCompat {

	public static final String MOD_ID = "openpartiesandclaims";

	private static final CompatHealth HEALTH = new CompatHealth(MOD_ID);
	private static volatile @Nullable OpacBridge bridge;
	private static boolean initialised;

	private OpacCompat() {
	}

	public static synchronized void init(ModPresence presence) {
		if (initialised) {
			return;
		}
		initialised = true;
		if (!presence.isLoaded(MOD_ID)) {
			HEALTH.logAbsent("claim protection");
			return;
		}
		// The server is read lazily on each lookup, not captured now.
		install(presence, HEALTH.loadBridge(OpacBridge.class), true, CompatServer::require);
	}

	/**
	 * Validates the resolved bridge, wraps the live one in the guard, and registers the protection source. The
	 * server supplier is consulted on each claim lookup. Test seams pass a deterministic bridge and a no-server
	 * supplier.
	 */
	private static void install(ModPresence presence, @Nullable OpacBridge found, boolean fromServices,
			Supplier<MinecraftServer> server) {
		if (!presence.isLoaded(MOD_ID)) {
			HEALTH.logAbsent("claim protection");
			return;
		}
		if (found == null) {
			if (fromServices && !HEALTH.failing()) {
				HEALTH.logNoBridge();
			}
			return;
		}
		OpacBridge guarded = new Guarded(found);
		// Set before registration. If registering throws, the recorded failure makes available()
		// false.
		bridge = guarded;
		try {
			// The source holds the guarded bridge directly, so available() does not gate claim
			// lookups. A throwing lookup is recorded and rethrown into the protection check.
			ProtectionSources.register(300, new OpacProtectionSource(
					(dimension, chunkX, chunkZ) -> guarded.isChunkClaimed(server.get(), dimension, chunkX, chunkZ),
					OpacCompat::marginBlocks));
			HEALTH.logHooked("claim protection");
		} catch (RuntimeException | LinkageError failure) {
			HEALTH.fail(failure);
		}
	}

	/** Read at decision time from the live engine's settings, falling back to the defaults. */
	private static int marginBlocks() {
		EventEngine engine = EventEngine.current();
		// With no live engine, the default margin applies. The value is re-read on every decision,
		// so settings changes take effect without re-registering.
		return (engine != null ? engine.settings() : EngineSettings.defaults()).protectedNamespaceMarginBlocks;
	}

	public static boolean available() {
		return bridge != null && !HEALTH.failing();
	}

	/** Test seam: drop all state. */
	public static synchronized void resetForTests() {
		bridge = null;
		initialised = false;
		HEALTH.reset();
	}

	/** Test seam: register against a deterministic bridge, skipping service lookup and the server handle. */
	public static synchronized void initForTests(ModPresence presence, @Nullable OpacBridge fake) {
		resetForTests();
		initialised = true;
		// The fake bridge receives a null server. The real bridge would throw on it.
		install(presence, fake, false, () -> null);
	}

	/** Every OPaC call passes through this guard; a throw is reported to the health tracker. */
	private static final class Guarded implements OpacBridge {
		private final OpacBridge delegate;

		Guarded(OpacBridge delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean isChunkClaimed(MinecraftServer server, Identifier dimension, int chunkX, int chunkZ) {
			try {
				return delegate.isChunkClaimed(server, dimension, chunkX, chunkZ);
			} catch (RuntimeException | LinkageError failure) {
				// Recorded before rethrowing, so available() turns false while the exception still
				// reaches the protection check.
				HEALTH.fail(failure);
				throw failure;
			}
		}
	}
}
