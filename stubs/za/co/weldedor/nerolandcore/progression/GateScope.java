// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.progression.GateScope (not served here): whom a gate belongs to.
package za.co.weldedor.nerolandcore.progression;

public enum GateScope {
    PLAYER
}
