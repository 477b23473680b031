// Stand-in for Minecraft's net.minecraft.util.ProblemReporter (the host is not served here): only the members this mod calls.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {};
}
