package za.co.weldedor.neroevents.event;

/**
 * A payload's verdict on a given tick: keep going, resolve with an outcome,
 * or report progress.
 */
public sealed interface TickResult {

    /** The shared continue result. */
    TickResult CONTINUE = new Continue();

    /**
     * Always returns the shared CONTINUE. Continue has no fields, so any two instances are equal
     * anyway.
     */
    static TickResult proceed() { return CONTINUE; }

    static TickResult resolved(EventOutcome outcome) { return new Resolved(outcome); }

    /**
     * done and total are not checked against each other or for sign.
     */
    static TickResult progress(int done, int total) { return new Progress(done, total); }

    record Continue() implements TickResult {
    }

    record Resolved(EventOutcome outcome) implements TickResult {
    }

    record Progress(int done, int total) implements TickResult {
    }
}
