package za.co.weldedor.neroevents.event;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Who decides whether the world's next event runs. Three modes:
 * {@link #OFF}, {@link #VOTE} and {@link #ADMIN}.
 */
public enum ConsentMode {
	OFF, VOTE, ADMIN;

	/** The canonical config spelling ({@code "off"}/{@code "vote"}/{@code "admin"}). */
	public String configName() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Parse a config value (case-insensitive, trimmed) — {@code null} when it is
	 *  not a recognised mode. */
	public static @Nullable ConsentMode parse(@Nullable String raw) {
		if (raw == null) return null;
		// Blank or unknown values give null, and the caller chooses what to fall back to.
		return switch (raw.trim().toLowerCase(Locale.ROOT)) {
			case "off" -> OFF;
			case "vote" -> VOTE;
			case "admin" -> ADMIN;
			default -> null;
		};
	}

	/**
	 * The mode a moment actually yields: a non-dedicated game with at most one
	 * player online collapses to {@link #OFF}, and {@link #VOTE} with voting
	 * disabled is {@link #OFF} as well ({@link #ADMIN} is kept).
	 */
	public static ConsentMode effective(ConsentMode configured, boolean votingEnabled,
			boolean dedicated, int online) {
		// This check comes first, so a lone player on a non-dedicated game gets OFF even when the
		// configured mode is ADMIN.
		if (!dedicated && online <= 1) return OFF;
		if (configured == VOTE && !votingEnabled) return OFF;
		return configured;
	}
}
