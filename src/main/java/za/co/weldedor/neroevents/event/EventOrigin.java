package za.co.weldedor.neroevents.event;

/**
 * What created an instance.
 */
public enum EventOrigin {
    /**
     * Started by the scheduler.
     */
    SCHEDULER,
    /**
     * Started by an admin.
     */
    ADMIN,
    /**
     * Started on demand from a request.
     */
    REQUEST,
}
