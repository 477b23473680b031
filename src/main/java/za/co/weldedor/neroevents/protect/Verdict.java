package za.co.weldedor.neroevents.protect;

/** One protection source's vote on a footprint. */
public enum Verdict {
    /** The footprint may not be touched; the evaluation stops here. */
    DENY,
    /** No objection; the next source in the chain decides. */
    ABSTAIN
}
