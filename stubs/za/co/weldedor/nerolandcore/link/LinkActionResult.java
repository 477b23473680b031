// Stand-in for nerolandcore's za.co.weldedor.nerolandcore.link.LinkActionResult (not served here): an action's outcome, immutable.
package za.co.weldedor.nerolandcore.link;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

public final class LinkActionResult {
    public enum Error { INTERNAL, ACTION_DISABLED, VALIDATION, PLAYER_OFFLINE_REQUIRED }

    @Nullable private final JsonObject state;
    @Nullable private final Error error;
    private final String message;

    private LinkActionResult(@Nullable JsonObject state, @Nullable Error error, String message) {
        this.state = state;
        this.error = error;
        this.message = message;
    }

    public static LinkActionResult ok(JsonObject state) {
        return new LinkActionResult(state == null ? new JsonObject() : state.deepCopy(), null, "");
    }

    public static LinkActionResult error(Error code, String message) {
        return new LinkActionResult(null, code, message);
    }

    public boolean ok() {
        return error == null;
    }

    /** The JSON the app receives: {"ok":true,"state":{...}} or {"ok":false,"error":CODE,"message":...}. */
    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        out.addProperty("ok", ok());
        if (ok()) {
            out.add("state", state.deepCopy());
        } else {
            out.addProperty("error", error.name());
            out.addProperty("message", message);
        }
        return out;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
