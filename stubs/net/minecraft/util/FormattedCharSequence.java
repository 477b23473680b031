// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence (the host is not served here): a line of text ready to draw, as plain text.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String text();
}
