package za.co.weldedor.neroevents.compat.claims;

/**
 * Placeholder for a claim-provider abstraction; it holds no code.
 */
public final class ClaimProviderSeam {

    /**
     * No instances: the class holds no members.
     */
    private ClaimProviderSeam() {}
}
