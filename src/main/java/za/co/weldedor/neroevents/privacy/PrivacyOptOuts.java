package za.co.weldedor.neroevents.privacy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.data.NeroEventsData;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * The persistent, overworld-bound store of players who opted out of public
 * event standing surfaces: a player is excluded from a public ranking iff
 * {@link #isOptedOut(UUID)} is true.
 *
 * <p>Absence of a row means "not opted out" (no row is ever stored for an
 * opted-in player). The store is erased per player through the shared
 * {@link NeroEventsData} eraser hook.
 */
public final class PrivacyOptOuts extends SavedData {
	/** Saved-data id. */
	public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "privacy");

	/** On-disk schema stamp (an absent stamp reads as v1). */
	public static final int SCHEMA_VERSION = 1;

	/**
	 * On-disk shape of the store. UUIDs are kept as strings so that a malformed row can be dropped
	 * on load without failing the whole decode.
	 */
	private record Root(int schemaVersion, List<String> optedOut) {
	}

	/**
	 * A missing "schema_version" reads as SCHEMA_VERSION (1), and a missing "opted_out" reads as
	 * an empty store. Decoding goes through fromData and encoding through toData.
	 */
	public static final Codec<PrivacyOptOuts> CODEC = RecordCodecBuilder.<Root>create(inst -> inst.group(
			Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION).forGetter(Root::schemaVersion),
			Codec.STRING.listOf().optionalFieldOf("opted_out", List.<String>of()).forGetter(Root::optedOut)
	).apply(inst, Root::new)).xmap(PrivacyOptOuts::fromData, PrivacyOptOuts::toData);

	public static final SavedDataType<PrivacyOptOuts> TYPE = SavedDataCompat.type(ID, PrivacyOptOuts::new, CODEC);

	/** Shared eraser over the live per-server store; see {@link #eraser}. */
	private static final NeroEventsData.StoreEraser ERASER = eraser(PrivacyOptOuts::get);

	/**
	 * The set collapses duplicate ids. Its insertion order makes toData write rows in the order
	 * they were added.
	 */
	private final Set<UUID> optedOut;

	public PrivacyOptOuts() {
		this.optedOut = new LinkedHashSet<UUID>();
	}

	/** The live per-server store, held on the overworld. */
	public static PrivacyOptOuts get(MinecraftServer server) {
		return SavedDataRecovery.get(server.overworld(), TYPE, PrivacyOptOuts::new, ID.toString());
	}

	/** Registers the shared eraser with {@link NeroEventsData}. */
	public static void registerEraser() {
		NeroEventsData.addStore(ERASER);
	}

	/**
	 * Builds the eraser over the store resolved <em>per call</em> via
	 * {@code lookup}. Erasing a player removes their opt-out row; a backup
	 * writes a recovery copy of the whole store.
	 */
	public static NeroEventsData.StoreEraser eraser(Function<MinecraftServer, PrivacyOptOuts> lookup) {
		return new NeroEventsData.StoreEraser() {
			@Override
			public String name() {
				return "privacy_optouts";
			}

			@Override
			public void erase(MinecraftServer server, UUID player) {
				// Erasing goes through set(player, false), so the store is only marked dirty when
				// the player actually held a row.
				lookup.apply(server).remove(player);
			}

			@Override
			public void backupNow(MinecraftServer server) {
				// The store is looked up inside the backup action, so the backup copies whatever
				// store the lookup returns at that moment.
				BackupHook.current().backup(server, name(), () ->
						SavedDataRecovery.backupNow(server.overworld(), TYPE, lookup.apply(server), ID.toString()));
			}
		};
	}

	// ---- API ----

	/** True iff {@code player} is opted out of public standing surfaces. */
	public synchronized boolean isOptedOut(@Nullable UUID player) {
		// A null player is never opted out.
		return player != null && this.optedOut.contains(player);
	}

	/**
	 * Sets {@code player}'s opt-out flag. {@code out=true} records an explicit
	 * opt-out; {@code out=false} <strong>removes</strong> the row, keeping the
	 * "no row == opted-in" invariant.
	 *
	 * @return true if the stored state actually changed
	 */
	public synchronized boolean set(UUID player, boolean out) {
		if (player == null) return false;
		// add and remove report whether the set changed. A repeated opt-out, or opting in a player
		// with no row, returns false and leaves the store clean.
		boolean changed = out ? this.optedOut.add(player) : this.optedOut.remove(player);
		if (changed) {
			setDirty();
		}
		return changed;
	}

	/** Opts {@code player} back in (drops their row). */
	public synchronized boolean remove(UUID player) {
		return set(player, false);
	}

	/** Does {@code player} hold an opt-out row? */
	public synchronized boolean holds(UUID player) {
		return isOptedOut(player);
	}

	public synchronized int size() {
		return this.optedOut.size();
	}

	// ---- Serialization ----

	private synchronized Root toData() {
		// This runs under the instance lock, so the snapshot cannot interleave with a concurrent
		// set().
		List<String> ids = new ArrayList<String>(this.optedOut.size());
		this.optedOut.forEach(id -> ids.add(id.toString()));
		return new Root(SCHEMA_VERSION, ids);
	}

	/**
	 * No lock is needed here because the new instance is not visible to anyone until it is
	 * returned.
	 */
	private static PrivacyOptOuts fromData(Root r) {
		PrivacyOptOuts out = new PrivacyOptOuts();
		int bad = 0;
		// Unparseable ids are skipped and counted, and duplicate ids collapse without being
		// counted. Nothing marks the store dirty here, so the dropped rows stay on disk until the
		// next change is saved.
		for (String raw : r.optedOut()) {
			try {
				out.optedOut.add(UUID.fromString(raw));
			} catch (IllegalArgumentException garbage) {
				bad++;
			}
		}
		if (bad > 0) {
			NeroEventsCommon.LOGGER.warn("[NeroEvents] privacy store: dropped {} malformed row(s) on load.", bad);
		}
		return out;
	}
}
