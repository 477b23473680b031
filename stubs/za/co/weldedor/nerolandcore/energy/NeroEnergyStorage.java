// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.energy.NeroEnergyStorage (not served here): a loader-neutral energy store.
package za.co.weldedor.nerolandcore.energy;

public interface NeroEnergyStorage {
    long getAmount();

    long getCapacity();

    /** Takes up to {@code maxAmount}; returns what was (or, simulating, would be) taken. */
    long extract(long maxAmount, boolean simulate);
}
