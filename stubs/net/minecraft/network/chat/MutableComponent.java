// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (the host is not served here): contents, appended siblings and formatting.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * getString joins the contents' text and each sibling's text; withStyle only appends to a list,
 * unlike Minecraft, which merges formats into one Style.
 */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> style = new ArrayList<>();

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents getContents() { return contents; }

    public MutableComponent withStyle(ChatFormatting format) {
        style.add(format);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override public String getString() {
        StringBuilder out = new StringBuilder(contents.text());
        for (Component c : siblings) out.append(c.getString());
        return out.toString();
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && contents.equals(m.contents) && siblings.equals(m.siblings) && style.equals(m.style);
    }
    @Override public int hashCode() { return Objects.hash(contents, siblings, style); }
    @Override public String toString() { return getString(); }
}
