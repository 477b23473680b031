// Stand-in for Minecraft's net.minecraft.server.Main (the host is not served here): the dedicated server start. Console lines
// from standard input run as server commands with full permission; `stop` (or end of input) stops, saves and exits.
package net.minecraft.server;

import net.minecraftforge.fml.loading.HostBoot;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        HostBoot.server().runConsole();
        System.exit(0);
    }
}
