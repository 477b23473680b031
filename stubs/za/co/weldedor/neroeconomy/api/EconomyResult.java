// Stand-in for neroeconomy's za.co.weldedor.neroeconomy.api.EconomyResult (not served here): whether a charge or payment carried, and its message key.
package za.co.weldedor.neroeconomy.api;

public interface EconomyResult {
    boolean ok();

    String translationKey();
}
