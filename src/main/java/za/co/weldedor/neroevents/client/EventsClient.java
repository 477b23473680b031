package za.co.weldedor.neroevents.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.NeroEventsCommon;
import za.co.weldedor.neroevents.client.hud.EventHud;
import za.co.weldedor.neroevents.client.render.ConsoleTint;
import za.co.weldedor.neroevents.client.screen.EventHudConfigScreen;
import za.co.weldedor.neroevents.console.ConsoleBlocks;
import za.co.weldedor.neroevents.platform.Services;

/**
 * Loader-agnostic client core: the key mappings, the per-tick client update,
 * and the HUD settings they drive.
 */
public final class EventsClient {

    /** Dismisses the event HUD. */
    public static final KeyMapping DISMISS_HUD =
            new KeyMapping("key.neroevents.dismiss_hud", 11, KeyMapping.Category.MISC);

    /** Opens the HUD settings screen. */
    public static final KeyMapping OPEN_HUD_SETTINGS =
            new KeyMapping("key.neroevents.hud_settings", 13, KeyMapping.Category.MISC);

    /**
     * Loaded lazily by hudSettings() and guarded by the class lock; stays null until first use.
     */
    @Nullable private static HudSettings settings;

    private EventsClient() {}

    /** Per-tick client state update plus the two hotkeys. */
    public static void tick() {
        ClientHudState.tick(Minecraft.getInstance().isPaused());
        EventHud.tick();
        // Drain every click so a stray press can't queue up and fire later.
        while (DISMISS_HUD.consumeClick()) {
            ClientHudState.dismiss();
        }
        // Several presses in one tick open the screen once, not once per press.
        boolean openHud = false;
        while (OPEN_HUD_SETTINGS.consumeClick()) {
            openHud = true;
        }
        // Presses made with no player in a world are still drained, so they are dropped rather
        // than held for later.
        if (openHud && Minecraft.getInstance().player != null) {
            // Opened with no parent screen.
            setScreen(new EventHudConfigScreen(null));
        }
    }

    public static void setScreen(@Nullable Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(screen);
    }

    /**
     * Whether this is a singleplayer world with nobody else on the server.
     */
    public static boolean singlePlayer() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer integrated = mc.getSingleplayerServer();
        // The host counts as a player, so a count of 1 means only the local player. A remote
        // server leaves this null, which reads as not singleplayer.
        return integrated != null && integrated.getPlayerCount() <= 1;
    }

    /** Localized name of the dismiss key, for the hint text. */
    public static Component dismissKeyName() {
        return DISMISS_HUD.getTranslatedKeyMessage();
    }

    /** The loaded HUD settings, reading them from the config dir on first use. */
    public static synchronized HudSettings hudSettings() {
        // The check and the set both run under the class lock, so the file is read at most once
        // per run.
        HudSettings current = settings;
        if (current == null) {
            // The path may be null when the config dir could not be resolved.
            current = HudSettings.read(settingsFile());
            settings = current;
        }
        return current;
    }

    /** Best-effort persist of the current settings.
     *  @return whether the file was written */
    public static synchronized boolean saveHudSettings() {
        // Writes whatever is loaded, reading the file first if nothing was loaded yet.
        return hudSettings().write(settingsFile());
    }

    @Nullable
    private static Path settingsFile() {
        try {
            // Any runtime failure from the platform lookup becomes null instead of propagating.
            return Services.PLATFORM.getConfigDir().resolve("neroevents-hud.properties");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Registers the console tint directly with the client's block colors.
     * Idempotent; a failed registration is logged and not retried.
     */
    private static boolean tintRegistered;

    public static void registerTintFallback() {
        if (tintRegistered) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Returning before the flag is set leaves it false, so a later call tries again.
        if (mc == null || mc.getBlockColors() == null) {
            // Not ready yet; a later call can retry.
            return;
        }
        try {
            // LinkageError is caught too, so a mismatch in the block-color API is logged instead
            // of crashing the client.
            mc.getBlockColors().register(List.of(ConsoleTint.INSTANCE), new Block[]{ConsoleBlocks.EVENT_CONSOLE.get()});
        } catch (RuntimeException | LinkageError e) {
            NeroEventsCommon.LOGGER.debug("[NeroEvents] console tint not registered ({})", e.getClass().getName());
        }
        // Set even after a caught failure, so a failing registration is attempted only once.
        tintRegistered = true;
    }

    /*
     * Whether vanilla's HUD is hidden, read reflectively from the Gui's "hud"
     * field and its isHidden() method; resolved once.
     */
    private static boolean hideGuiResolved;
    private static Field guiHudField;
    private static Method hudIsHidden;

    public static boolean isGuiHidden(Minecraft mc) {
        if (!hideGuiResolved) {
            // The flag is set before the lookup, so a failed lookup is not repeated on every call.
            hideGuiResolved = true;
            try {
                Field field = Gui.class.getDeclaredField("hud");
                field.setAccessible(true);
                // Looked up on the field's declared type, so only public isHidden() methods are
                // found.
                hudIsHidden = field.getType().getMethod("isHidden");
                guiHudField = field;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Layout not found: always report the HUD as shown.
                guiHudField = null;
                hudIsHidden = null;
            }
        }

        Field field = guiHudField;
        Method method = hudIsHidden;
        if (field == null || method == null) {
            return false;
        }

        try {
            Object hud = field.get(mc.gui);
            // Anything but a Boolean true, including a null hud or a null result, reads as shown.
            return hud != null && Boolean.TRUE.equals(method.invoke(hud));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
