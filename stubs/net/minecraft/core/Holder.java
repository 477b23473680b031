// Stand-in for Minecraft's net.minecraft.core.Holder (the host is not served here): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
            @Override public T value() { return value; }
            @Override public boolean is(TagKey<T> tag) { return false; }
        };
    }
}
