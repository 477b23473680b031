// Stand-in for Minecraft's net.minecraft.client.CloudStatus (the host is not served here): only the members this mod calls.
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY
}
