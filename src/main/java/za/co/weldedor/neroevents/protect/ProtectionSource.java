package za.co.weldedor.neroevents.protect;

/**
 * One vote in the protection chain: claims, colonies, and the built-ins registered by
 * {@link ProtectionSources#initBuiltIn()}.
 */
public interface ProtectionSource {

    /** Names the source in a denial ({@link ProtectionResult#deniedBy()}). */
    String id();

    /** Votes on {@code footprint}; a DENY may record why through {@link ProtectionEvaluation#note}. */
    Verdict check(ProtectionEvaluation ctx, Footprint footprint);
}
