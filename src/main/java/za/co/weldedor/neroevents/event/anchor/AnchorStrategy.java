package za.co.weldedor.neroevents.event.anchor;

/** How an event obtains its anchor. */
public enum AnchorStrategy {
    /** No anchor. */
    NONE,
    /** Weighted-cell anchor pick over density cells. */
    DENSITY,
    /** Anchored on a target. */
    TARGET
}
