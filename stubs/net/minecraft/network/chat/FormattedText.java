// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText (the host is not served here): plain text only.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.stream.Collectors;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }

    static FormattedText composite(FormattedText... parts) {
        return () -> Arrays.stream(parts).map(FormattedText::getString).collect(Collectors.joining());
    }
}
