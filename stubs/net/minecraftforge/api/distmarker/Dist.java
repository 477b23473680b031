// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist (the host is not served here): only the members this mod calls.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
