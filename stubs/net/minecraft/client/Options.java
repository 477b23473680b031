// Stand-in for Minecraft's net.minecraft.client.Options (the host is not served here): only the options this mod
// reads or sets, at the game's defaults, plus the registered key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }
}
