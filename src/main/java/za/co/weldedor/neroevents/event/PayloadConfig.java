package za.co.weldedor.neroevents.event;

/**
 * A payload type's decoded, immutable config: the {@code payload} body of a definition file,
 * decoded by {@link PayloadType#configCodec()}.
 */
public interface PayloadConfig {
}
