package za.co.weldedor.neroevents.client;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.console.ConsolePayloads;

/**
 * The client-side latest event-console snapshot. A fresh snapshot replaces the previous one
 * wholesale.
 */
public final class ClientConsoleState {

    @Nullable
    private static ConsolePayloads.ConsoleSnapshot snapshot;
    /** Bumps on every received snapshot and on clear, so readers can tell the value changed. */
    private static long version;

    private ClientConsoleState() {
    }

    /**
     * Each call bumps version, even for a snapshot equal to the previous one. Version counts
     * updates, not distinct contents.
     */
    public static synchronized void onSnapshot(ConsolePayloads.ConsoleSnapshot value) {
        snapshot = value;
        version++;
    }

    @Nullable
    public static synchronized ConsolePayloads.ConsoleSnapshot snapshot() {
        return snapshot;
    }

    public static synchronized long version() {
        return version;
    }

    /**
     * After this, snapshot() returns null until the next onSnapshot. The bump lets
     * version-watchers notice the removal.
     */
    public static synchronized void clear() {
        snapshot = null;
        version++;
    }
}
