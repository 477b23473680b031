// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionCheck (the host is not served here): a required permission level.
package net.minecraft.server.permissions;

public record PermissionCheck(int level) {
    public boolean check(int permissionLevel) { return permissionLevel >= level; }
}
