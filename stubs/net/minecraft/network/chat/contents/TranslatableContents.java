// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents (the host is not served here):
// a translation key with arguments, rendered through Language with %s and %n$s placeholders.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * text() looks up the key's format and fills it left to right: %s takes the next argument, %n$s
 * the nth from one, %% gives a percent sign; an out-of-range index gives an empty string, and a
 * component argument renders via getString.
 */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }

    @Override public String text() {
        String format = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '%' && i + 1 < format.length()) {
                char d = format.charAt(i + 1);
                if (d == '%' || d == 's') {
                    out.append(d == '%' ? "%" : arg(next++));
                    i++;
                    continue;
                }
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                if (j > i + 1 && format.startsWith("$s", j)) {
                    out.append(arg(Integer.parseInt(format.substring(i + 1, j)) - 1));
                    i = j + 1;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private String arg(int index) {
        if (index < 0 || index >= args.length) return "";
        Object a = args[index];
        return a instanceof Component component ? component.getString() : String.valueOf(a);
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Arrays.equals(args, t.args);
    }
    @Override public int hashCode() { return Objects.hash(key, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
