package za.co.weldedor.neroevents.event;

/**
 * A payload type's mutable live state for one instance, created by
 * {@link PayloadType#createState} and persisted through {@link PayloadType#saveState} and
 * {@link PayloadType#loadState}.
 */
public interface PayloadState {
}
