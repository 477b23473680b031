/*
 * Hooks Nerospace into the storm system at most once per initialisation. When the mod is present,
 * init loads a bridge through the health tracker, wraps it in Guarded, stores it and registers it
 * with the storm payloads. Public queries go through active(), which hands out the bridge only
 * while the tracker is not failing. A throw inside the bridge is recorded by Guarded and rethrown.
 * The facade then catches it and answers empty.
 */
package za.co.weldedor.neroevents.compat.nerospace;

import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.compat.CompatHealth;
import za.co.weldedor.neroevents.compat.ModPresence;
import za.co.weldedor.neroevents.storm.StormPayloads;

/**
 * The compat facade for Nerospace's planet and atmosphere data. Only the bridge implementation touches Nerospace;
 * this facade loads it while Nerospace is present and guards every call.
 */
public final class NerospaceCompat {

	public static final String MOD_ID = "nerospace";

	private static final CompatHealth HEALTH = new CompatHealth(MOD_ID);
	/**
	 * This field is volatile because available() and the queries read it without the class lock,
	 * while init and the test seams write it under that lock.
	 */
	private static volatile @Nullable NerospaceBridge bridge;
	private static boolean initialised;

	private NerospaceCompat() {
	}

	public static synchronized void init(ModPresence presence) {
		if (initialised) {
			return;
		}
		// The flag is set before the presence check, so a repeated init call does nothing even
		// when Nerospace is absent.
		initialised = true;
		if (!presence.isLoaded(MOD_ID)) {
			HEALTH.logAbsent("solar and planetary storms");
			return;
		}
		// Passing true marks a service lookup, so a missing bridge is logged.
		install(presence, HEALTH.loadBridge(NerospaceBridge.class), true);
	}

	/**
	 * Validates the resolved bridge, wraps the live one in the guard, and registers it with the storm payloads.
	 */
	private static void install(ModPresence presence, @Nullable NerospaceBridge found, boolean fromServices) {
		// Presence is checked again because initForTests reaches install without going through
		// init.
		if (!presence.isLoaded(MOD_ID)) {
			HEALTH.logAbsent("solar and planetary storms");
			return;
		}
		if (found == null) {
			// Test fakes never log, and a tracker that is already failing is not logged a second
			// time.
			if (fromServices && !HEALTH.failing()) {
				HEALTH.logNoBridge();
			}
			return;
		}
		NerospaceBridge guarded = new Guarded(found);
		// The bridge is stored before registration. If registration throws, the failure is
		// recorded and available() then depends on the tracker.
		bridge = guarded;
		try {
			StormPayloads.register(guarded);
			HEALTH.logHooked("solar and planetary storms");
		} catch (RuntimeException | LinkageError failure) {
			HEALTH.fail(failure);
		}
	}

	public static boolean available() {
		return bridge != null && !HEALTH.failing();
	}

	public static Optional<Identifier> planetId(Identifier dimension) {
		NerospaceBridge b = active();
		if (b == null) {
			return Optional.empty();
		}
		try {
			return b.planetId(dimension);
		} catch (RuntimeException | LinkageError failure) {
			// Guarded has already reported this throw, so the facade only turns it into an empty
			// answer.
			return Optional.empty();
		}
	}

	public static Optional<String> atmosphereAt(net.minecraft.server.level.ServerLevel level,
			net.minecraft.core.BlockPos pos) {
		NerospaceBridge b = active();
		if (b == null) {
			return Optional.empty();
		}
		try {
			return b.atmosphereAt(level, pos);
		} catch (RuntimeException | LinkageError failure) {
			return Optional.empty();
		}
	}

	private static @Nullable NerospaceBridge active() {
		// This returns null whenever no bridge is set or the tracker is failing, so each query
		// falls back to empty.
		return available() ? bridge : null;
	}

	/** Test seam: drop all state. */
	public static synchronized void resetForTests() {
		bridge = null;
		initialised = false;
		HEALTH.reset();
	}

	/** Test seam: register against a deterministic bridge, skipping service lookup. */
	public static synchronized void initForTests(ModPresence presence, @Nullable NerospaceBridge fake) {
		// Setting initialised after the reset makes any later init call a no-op, so the fake stays
		// installed.
		resetForTests();
		initialised = true;
		install(presence, fake, false);
	}

	/**
	 * Every delegate call reports a throw to the health tracker and rethrows it, so later calls
	 * see the failing state and the caller picks the fallback.
	 */
	private static final class Guarded implements NerospaceBridge {
		private final NerospaceBridge delegate;

		Guarded(NerospaceBridge delegate) {
			this.delegate = delegate;
		}

		@Override
		public Optional<Identifier> planetId(Identifier dimension) {
			try {
				return delegate.planetId(dimension);
			} catch (RuntimeException | LinkageError failure) {
				HEALTH.fail(failure);
				throw failure;
			}
		}

		@Override
		public Optional<String> atmosphereAt(net.minecraft.server.level.ServerLevel level,
				net.minecraft.core.BlockPos pos) {
			try {
				return delegate.atmosphereAt(level, pos);
			} catch (RuntimeException | LinkageError failure) {
				HEALTH.fail(failure);
				throw failure;
			}
		}

		@Override
		public java.util.List<net.minecraft.core.BlockPos> stationPositions(net.minecraft.server.MinecraftServer server) {
			try {
				return delegate.stationPositions(server);
			} catch (RuntimeException | LinkageError failure) {
				HEALTH.fail(failure);
				throw failure;
			}
		}
	}
}
