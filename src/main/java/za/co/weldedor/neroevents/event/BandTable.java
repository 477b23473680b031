package za.co.weldedor.neroevents.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The parsed, validated {@code schedulerBands} table: an ordered, validated
 * population-band set. Every spec parsed through {@link #parse} is checked for
 * exact partitioning — bands must start at zero, meet with no gaps or
 * overlaps, and the last must be open-ended — so a live table cannot have a
 * population count that falls between bands.
 *
 * <p>Each band carries a multiplier and a cap; the cap is bounded by the
 * global {@code maxConcurrentEvents}.</p>
 */
public final class BandTable {

	/** The shipped default spec — also the fallback for an invalid configured
	 *  table. */
	public static final String DEFAULT_SPEC = "0-1:2.0:1;2-4:1.0:1;5-9:0.8:2;10+:0.6:3";

	/** The table the shipped default spec parses to, parsed once at class load. */
	public static final BandTable DEFAULT =
			parseStrict(DEFAULT_SPEC, 8).orElseThrow();

	private final List<PopulationBand> bands;
	private final List<String> issues;

	private BandTable(List<PopulationBand> bands, List<String> issues) {
		// Both lists are copied into unmodifiable lists, so bands() and issues() hand out views
		// that callers cannot alter.
		this.bands = List.copyOf(bands);
		this.issues = List.copyOf(issues);
	}

	/** The bands, ascending by minimum population, partitioning 0..∞. */
	public List<PopulationBand> bands() {
		return bands;
	}

	/** Empty on a clean parse; else why it was rejected (the table then holds
	 *  the {@link #DEFAULT} bands). */
	public List<String> issues() {
		return issues;
	}

	/** The band a population falls in. Total over non-negative counts because
	 *  the table is validated contiguous from zero and open-ended at the top;
	 *  a negative count clamps to zero. */
	public PopulationBand bandFor(int online) {
		// A negative count is treated as zero, so it always lands in the band that starts at 0.
		int p = Math.max(0, online);
		for (PopulationBand band : bands) {
			if (band.contains(p)) return band;
		}
		// A validated table always matches a band in the loop above. This line returns the open
		// top band if none did.
		return bands.get(bands.size() - 1);
	}

	/** True when any band carries this name. */
	public boolean hasBand(String name) {
		for (PopulationBand band : bands) {
			if (band.name().equals(name)) return true;
		}
		return false;
	}

	/** Parse a spec, falling back to the {@link #DEFAULT} bands on any problem,
	 *  so it never throws. {@link #issues()} says what was wrong. */
	public static BandTable parse(String spec) {
		return parse(spec, 8);
	}

	/** As {@link #parse(String)} with the global concurrency ceiling a per-band
	 *  cap may not exceed. */
	public static BandTable parse(String spec, int maxConcurrentEvents) {
		List<String> problems = new ArrayList<>();
		Optional<BandTable> parsed = parse(spec, maxConcurrentEvents, problems);
		// Keeps only the first problem. The generic message covers an empty problem list, so
		// issues() is never empty after a fallback.
		return parsed.orElseGet(() -> new BandTable(DEFAULT.bands,
				problems.isEmpty() ? List.of("invalid band table") : problems.subList(0, 1)));
	}

	private static Optional<BandTable> parseStrict(String spec, int maxConcurrent) {
		return parse(spec, maxConcurrent, new ArrayList<>());
	}

	/**
	 * Parse and validate. Entries are {@code name:multiplier:cap} where name is
	 * {@code a-b} or open-ended {@code a+}; entries must tile from 0 with no gap
	 * or overlap and the last must be open. Multiplier is bounded 0.1–10 and the
	 * per-band cap to 0…{@code maxConcurrent}. Empty on any violation, with the
	 * first reason written to {@code problems}.
	 */
	private static Optional<BandTable> parse(String spec, int maxConcurrent, List<String> problems) {
		if (spec == null || spec.isBlank()) {
			problems.add("schedulerBands is empty");
			return Optional.empty();
		}
		List<PopulationBand> bands = new ArrayList<>();
		int expectedMin = 0;
		boolean open = false;
		// Blank entries are skipped, so a trailing or doubled separator such as
		// "0-1:2.0:1;;2+:1.0:1;" still parses.
		for (String raw : spec.split(";")) {
			String entry = raw.trim();
			if (entry.isEmpty()) continue;
			// Once an a+ band has been read, any further non-blank entry is rejected, so the open
			// band is always last.
			if (open) {
				problems.add("band '" + entry + "' follows the open top band");
				return Optional.empty();
			}
			String[] parts = entry.split(":");
			if (parts.length != 3) {
				problems.add("band '" + entry + "' is not name:multiplier:cap");
				return Optional.empty();
			}
			String name = parts[0].trim();
			int min;
			int max;
			try {
				if (name.endsWith("+")) {
					min = Integer.parseInt(name.substring(0, name.length() - 1));
					// -1 marks the band as open-ended. The ends-before-starts check below only
					// applies when max >= 0.
					max = -1;
					open = true;
				} else {
					int dash = name.indexOf('-');
					// Rejects a name with no dash and one that starts with a dash.
					if (dash <= 0) {
						problems.add("band '" + entry + "' name must be a-b or a+");
						return Optional.empty();
					}
					min = Integer.parseInt(name.substring(0, dash));
					max = Integer.parseInt(name.substring(dash + 1));
				}
			} catch (NumberFormatException e) {
				problems.add("band '" + entry + "' has a bad range");
				return Optional.empty();
			}
			// Bands must tile exactly. With "0-1" then "2-4", the second must start at 2; "3-4"
			// leaves a gap and "1-4" overlaps.
			if (min != expectedMin) {
				problems.add("band '" + entry + "' leaves a gap or overlaps (expected it to start at "
						+ expectedMin + ")");
				return Optional.empty();
			}
			if (max >= 0 && max < min) {
				problems.add("band '" + entry + "' ends before it starts");
				return Optional.empty();
			}
			double multiplier;
			int cap;
			try {
				multiplier = Double.parseDouble(parts[1].trim());
				cap = Integer.parseInt(parts[2].trim());
			} catch (NumberFormatException e) {
				problems.add("band '" + entry + "' has a bad multiplier or cap");
				return Optional.empty();
			}
			// Written as negated comparisons so that NaN fails both bounds and is rejected.
			if (!(multiplier >= 0.1) || !(multiplier <= 10.0)) {
				problems.add("band '" + entry + "' multiplier must be 0.1 to 10");
				return Optional.empty();
			}
			if (cap < 0 || cap > maxConcurrent) {
				problems.add("band '" + entry + "' cap must be 0 to " + maxConcurrent);
				return Optional.empty();
			}
			bands.add(new PopulationBand(name, min, max, multiplier, cap));
			// For the open band this gives 0, but that value is never checked because no entry may
			// follow an open band.
			expectedMin = max + 1;
		}
		if (bands.isEmpty()) {
			problems.add("schedulerBands has no bands");
			return Optional.empty();
		}
		if (!open) {
			problems.add("the last band must be open-ended (a+)");
			return Optional.empty();
		}
		return Optional.of(new BandTable(bands, List.of()));
	}
}
