// Stand-in for nerofactions' za.co.weldedor.nerofactions.api.FactionView (not served here): what other mods see of a faction.
package za.co.weldedor.nerofactions.api;

import org.jetbrains.annotations.Nullable;

public interface FactionView {
    @Nullable
    String displayName();
}
