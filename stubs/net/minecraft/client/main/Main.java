// Stand-in for Minecraft's net.minecraft.client.main.Main (the host is not served here): the client start, with an integrated
// server that the local operator player joins. Each line of standard input is what the player does (see HostBoot): `/cmd` in
// chat, use X Y Z, mine X Y Z, useitem, give ITEM [N], hold ITEM, key NAME, click X Y, type TEXT, config MODID, join NAME, close,
// wait N, screenshot FILE, quit.
package net.minecraft.client.main;

import net.minecraftforge.fml.loading.HostBoot;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        HostBoot.client().runConsole();
        System.exit(0);
    }
}
