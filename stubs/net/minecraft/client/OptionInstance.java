// Stand-in for Minecraft's net.minecraft.client.OptionInstance (the host is not served here): only the members this mod calls.
package net.minecraft.client;

/** One option value. */
public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
