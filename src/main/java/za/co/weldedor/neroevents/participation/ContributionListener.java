package za.co.weldedor.neroevents.participation;

import java.util.UUID;

/** Notified once per participant, on their FIRST credit of an instance. */
@FunctionalInterface
public interface ContributionListener {

    /**
     * The no-op listener stands in wherever null is passed, so callers never check for null.
     */
    ContributionListener NONE = player -> { };

    void onFirstCredit(UUID player);
}
