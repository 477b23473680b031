package za.co.weldedor.neroevents.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.client.fx.RenderBudget;
import za.co.weldedor.neroevents.client.screen.EventConsoleScreen;

/**
 * Client-local tool that rebuilds the Event Gallery around the player and walks
 * through the shot list, saving screenshots to {@code screenshots/neroevents/}.
 *
 * <p>{@code /nsevgallery capture} (or {@code /nsevgallery <time>}) builds the
 * gallery and captures every showcase shot; {@code /nsevgallery stress [time]}
 * builds the stress scene and captures its shots (see
 * {@link GalleryShots#STRESS}); {@code /nsevgallery capture shot <name>} grabs
 * one frame of the current view with no build or camera teleport.
 */
public final class GalleryCaptureHarness {

    /**
     * Ticks to hold the vantage after cleanup before the frame is grabbed.
     */
    private static final int SETTLE_TICKS = 12;
    /** Ticks to hold the pose before a posed shot's setup commands go out. */
    private static final int POSE_TICKS = 3;
    /** Warmup ticks before the first shot's room build is sent. */
    private static final int BUILD_WARMUP_TICKS = 60;
    /** Ticks between the room build and the cleanup commands. */
    private static final int SCENE_TICKS = 70;

    private static final String SUBFOLDER = "neroevents";

    /**
     * Stress-harness marker: after this shot the render budget is written to
     * {@code screenshots/neroevents/stress_budget.txt}.
     */
    private static final String BUDGET_SHOT = "stress_budget";

    /**
     * One shot: the commands that set the scene, how long to wait before the
     * build, the build commands, and the commands that clean up after it.
     * {@code camera}/{@code target} are a fixed vantage in world space
     * (gallery-local offsets baked to the origin at queue time), or null for
     * no pose. {@code tab} selects a console tab (-1 = no selection) before
     * the shot; {@code cleanup} is sent after the build has had time to settle.
     */
    private record Shot(
            String name,
            List<String> setup,
            List<String> build,
            List<String> cleanup,
            int warmup,
            boolean hud,
            int tab,
            Vec3 camera,
            Vec3 target
    ) {}

    /** Where the scripted walk is in its per-shot cycle. */
    private enum Phase { MOVE, POSE, WARMUP, SCENE, SETTLE, SHOOT }

    private static final Deque<Shot> QUEUE = new ArrayDeque<>();
    private static boolean running;
    /**
     * These saved states are captured in begin() and restored in finish().
     */
    private static boolean hudWasHidden;
    private static boolean bobViewWas;

    /** Whether the player was flying before the capture; restored after. */
    private static boolean flyingWas;

    /** The player's cloud setting, set to OFF during capture and restored
     *  afterwards. */
    @Nullable
    private static CloudStatus cloudsWere;
    /**
     * Per-shot cycle: MOVE, then POSE for posed shots with no build, then WARMUP, SCENE, SETTLE,
     * SHOOT, and back to MOVE.
     */
    private static Phase phase = Phase.MOVE;
    private static int warmup;
    private static int sceneWait;
    private static int settle;
    private static int poseWait;

    /** The last console shot: after it the player's open container closes. */
    private static String lastConsoleShot = "";

    /** The shot currently being worked on. */
    @Nullable
    private static Shot current;

    private GalleryCaptureHarness() {}

    public static <S> void registerClientCommands(CommandDispatcher<S> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<S>literal("nsevgallery")
                .then(LiteralArgumentBuilder.<S>literal("capture")
                        .executes(ctx -> startCapture("night", false))
                        // Frame one shot of the current view, no build, no
                        // teleport.
                        .then(LiteralArgumentBuilder.<S>literal("shot")
                                .then(RequiredArgumentBuilder.<S, String>argument("name", StringArgumentType.word())
                                        .executes(ctx -> shotHere(StringArgumentType.getString(ctx, "name"))))))
                .then(LiteralArgumentBuilder.<S>literal("stress")
                        .executes(ctx -> startCapture("night", true))
                        .then(RequiredArgumentBuilder.<S, String>argument("time", StringArgumentType.word())
                                .executes(ctx -> startCapture(StringArgumentType.getString(ctx, "time"), true))))
                .then(RequiredArgumentBuilder.<S, String>argument("time", StringArgumentType.word())
                        .executes(ctx -> startCapture(StringArgumentType.getString(ctx, "time"), false))));
    }

    /** Queue the showcase or stress shot list around the player's current position
     *  and start the scripted walk. */
    private static int startCapture(String time, boolean stress) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return 0;
        }
        if (running) {
            mc.player.sendSystemMessage(Component.literal("NeroEvents gallery capture already running."));
            return 0;
        }
        // The block at the player's feet when the command runs; every shot pose is baked against
        // it.
        BlockPos origin = mc.player.blockPosition();
        // Clear any leftovers so only this pass's shots run.
        QUEUE.clear();
        QUEUE.addAll(galleryQueue(origin, time, stress));
        lastConsoleShot = GalleryShots.lastConsoleShot(stress ? GalleryShots.STRESS : GalleryShots.SHOWCASE);
        begin(mc);
        warnIfOthersNearby(mc);
        mc.player.sendSystemMessage(Component.literal("NeroEvents gallery capture: rebuilding the gallery"
                + (stress ? " (stress scene)" : "") + " here, time=" + time + ", " + QUEUE.size()
                + " shots -> screenshots/neroevents/ (overlays hidden)."));
        return 1;
    }

    /** One capture of wherever the player stands and looks, with no build and
     *  no teleport. */
    private static int shotHere(String name) {
        Minecraft mc = Minecraft.getInstance();
        // Unlike startCapture, a busy harness refuses here with no chat message.
        if (mc.player == null || mc.level == null || running) {
            return 0;
        }
        QUEUE.clear();
        // With no pose, no commands and zero warmup, the shot passes WARMUP and SCENE in one tick
        // each, then waits SETTLE_TICKS before the grab.
        QUEUE.add(new Shot(name, List.of(), List.of(), List.of(), 0, false, -1, null, null));
        // Cleared so this shot never closes the open container.
        lastConsoleShot = "";
        begin(mc);
        warnIfOthersNearby(mc);
        return 1;
    }

    /** Warn that other players in the world may appear in the screenshots. */
    private static void warnIfOthersNearby(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            return;
        }
        // The list includes the local player, so more than one means someone else is present.
        if (mc.level.players().size() > 1) {
            mc.player.sendSystemMessage(Component.literal(
                    "Other players are in this world: their names and skins may appear in these screenshots."
                            + " Check every capture before you publish it."));
        }
    }

    /** The full capture list, with every offset baked to world space against {@code origin}. */
    private static List<Shot> galleryQueue(BlockPos origin, String time, boolean stress) {
        List<Shot> shots = new ArrayList<>();
        for (GalleryShots.Shot s : (stress ? GalleryShots.STRESS : GalleryShots.SHOWCASE)) {
            shots.add(new Shot(s.name(), s.setup(), List.of(), List.of(), s.warmup(), s.hud(), s.tab(),
                    at(origin, s.camera()), at(origin, s.target())));
        }
        // One-time preamble on the first shot: return to the origin, freeze
        // time and weather, then clear and rebuild the room.
        List<String> setup = List.of(
                "tp @s " + (origin.getX() + 0.5) + " " + origin.getY() + " " + (origin.getZ() + 0.5),
                "gamerule advance_time false",
                "gamerule advance_weather false",
                "time set " + time,
                "weather clear");
        List<String> build = List.of(
                "neroevents gallery clear",
                stress ? "neroevents gallery stress" : "neroevents gallery");
        // Remove the gallery's armor stands and any dropped items and orbs
        // around the spot.
        List<String> cleanup = List.of(
                "kill @e[type=armor_stand,tag=neroevents_gallery,distance=..96]",
                "kill @e[type=item,distance=..64]",
                "kill @e[type=experience_orb,distance=..64]");
        // Requires a non-empty shot list; get(0) throws on an empty one.
        Shot first = shots.get(0);
        // Only the first shot carries the build and cleanup, and its warmup is forced to
        // BUILD_WARMUP_TICKS. Because its build is non-empty, it skips the
        // pre-pose.
        shots.set(0, new Shot(first.name(), setup, build, cleanup, BUILD_WARMUP_TICKS, first.hud(),
                first.tab(), first.camera(), first.target()));
        return shots;
    }

    private static Vec3 at(BlockPos o, GalleryShots.Pose p) {
        // The pose is centred on the origin block in x and z, and y starts at the block's floor.
        // Example: origin (10, 64, -3) with pose (2, 1.5, 0) gives (12.5, 65.5, -2.5).
        return new Vec3(o.getX() + 0.5 + p.x(), o.getY() + p.y(), o.getZ() + 0.5 + p.z());
    }

    private static void begin(Minecraft mc) {
        new File(mc.gameDirectory, "screenshots/" + SUBFOLDER).mkdirs();
        // Read before hiding, so finish() restores the player's own setting rather than the hidden
        // state.
        hudWasHidden = isHudHidden(mc);
        setHudHidden(mc, true);
        // Clean capture profile for the length of the pass: clouds off and
        // view bobbing off, both restored afterwards.
        cloudsWere = mc.options.cloudStatus().get();
        mc.options.cloudStatus().set(CloudStatus.OFF);
        bobViewWas = mc.options.bobView().get();
        mc.options.bobView().set(false);
        // Fly for the whole pass so the player holds each pose.
        flyingWas = mc.player != null && mc.player.getAbilities().flying;
        setFlying(mc, true);
        running = true;
        phase = Phase.MOVE;
        current = null;
    }

    /** Set flight (only if the player may fly) and push the abilities update. */
    private static void setFlying(Minecraft mc, boolean fly) {
        if (mc.player == null) {
            return;
        }
        // Without mayfly, flight stays off even when fly is true.
        mc.player.getAbilities().flying = fly && mc.player.getAbilities().mayfly;
        mc.player.onUpdateAbilities();
    }

    /** Drive the scripted walk one tick forward. Cheap no-op when idle. */
    public static void tick() {
        if (!running) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Losing the player ends the pass and restores the saved settings.
        if (player == null) {
            finish(mc);
            return;
        }

        switch (phase) {
            case MOVE -> {
                // poll() returns null on an empty queue, which ends the pass.
                Shot shot = QUEUE.poll();
                current = shot;
                if (shot == null) {
                    finish(mc);
                    return;
                }
                // Reset at the start of the budget shot, so the record written in SHOOT covers
                // only this shot.
                if (BUDGET_SHOT.equals(shot.name())) {
                    RenderBudget.reset();
                }
                // Pre-pose only for posed shots with no room build.
                if (shot.build().isEmpty() && shot.camera() != null) {
                    applyPose(player, shot);
                    poseWait = POSE_TICKS;
                    phase = Phase.POSE;
                    return;
                }
                sendSetup(player, shot);
            }
            // Re-assert the vantage every tick until the pose wait runs out.
            case POSE -> {
                Shot shot = current;
                if (shot == null) {
                    phase = Phase.MOVE;
                    return;
                }
                applyPose(player, shot);
                // Pre-decrement: with POSE_TICKS at 3, the setup goes out on the third POSE tick.
                if (--poseWait <= 0) {
                    sendSetup(player, shot);
                }
            }
            case WARMUP -> {
                Shot shot = current;
                if (shot == null) {
                    phase = Phase.MOVE;
                    return;
                }
                // Buildless shots keep re-snapping to the vantage, while building shots only
                // freeze in place.
                if (shot.build().isEmpty()) {
                    applyPose(player, shot);
                } else {
                    holdStill(mc, player);
                }
                // A warmup of 0 or less still takes one WARMUP tick.
                if (--warmup <= 0) {
                    for (String cmd : shot.build()) {
                        player.connection.sendCommand(cmd);
                    }
                    // Wait for the build only when something was built.
                    sceneWait = shot.build().isEmpty() ? 0 : SCENE_TICKS;
                    phase = Phase.SCENE;
                }
            }
            // Hold still while the build settles, then send the cleanup.
            case SCENE -> {
                Shot shot = current;
                if (shot == null) {
                    phase = Phase.MOVE;
                    return;
                }
                holdStill(mc, player);
                if (--sceneWait <= 0) {
                    for (String cmd : shot.cleanup()) {
                        player.connection.sendCommand(cmd);
                    }
                    // The vantage is snapped once here when the cleanup goes out, and SETTLE keeps
                    // re-applying it.
                    applyPose(player, shot);
                    settle = SETTLE_TICKS;
                    phase = Phase.SETTLE;
                }
            }
            // Hold the vantage while the client catches up, then shoot.
            case SETTLE -> {
                Shot shot = current;
                if (shot == null) {
                    phase = Phase.MOVE;
                    return;
                }
                applyPose(player, shot);
                // The HUD is shown only for this shot and hidden again in SHOOT right after the
                // grab.
                if (shot.hud()) {
                    setHudHidden(mc, false);
                }
                if (shot.tab() >= 0) {
                    // The tab is re-selected on every settle tick, not just once.
                    EventConsoleScreen.selectTabForCapture(shot.tab());
                }
                if (--settle <= 0) {
                    phase = Phase.SHOOT;
                }
            }
            case SHOOT -> {
                Shot shot = current;
                if (shot == null) {
                    phase = Phase.MOVE;
                    return;
                }
                grab(mc, shot.name());
                if (shot.hud()) {
                    setHudHidden(mc, true);
                }
                // Matched by name, so any shot with that name closes the container.
                if (shot.name().equals(lastConsoleShot)) {
                    // Close the console after its last shot.
                    player.closeContainer();
                }
                if (BUDGET_SHOT.equals(shot.name())) {
                    writeBudget(mc);
                }
                phase = Phase.MOVE;
            }
        }
    }

    /** Send a shot's setup commands and open its warmup window. */
    private static void sendSetup(LocalPlayer player, Shot shot) {
        for (String cmd : shot.setup()) {
            player.connection.sendCommand(cmd);
        }
        warmup = shot.warmup();
        phase = Phase.WARMUP;
    }

    /**
     * Report the budget run: chat lines plus {@code screenshots/neroevents/
     * stress_budget.txt}.
     */
    private static void writeBudget(Minecraft mc) {
        String record = RenderBudget.record();
        if (mc.player != null) {
            // \R matches every line-break form, so each line of the record becomes its own chat
            // message.
            for (String line : record.split("\\R")) {
                mc.player.sendSystemMessage(Component.literal(line));
            }
        }
        File out = new File(mc.gameDirectory, "screenshots/" + SUBFOLDER + "/" + BUDGET_SHOT + ".txt");
        try {
            // Replaces the file on each budget run.
            Files.writeString(out.toPath(), record + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.literal("Could not write screenshots/" + SUBFOLDER + "/"
                        + BUDGET_SHOT + ".txt (" + e.getClass().getSimpleName() + ")."));
            }
        }
    }

    /** Hold the player still, re-enabling flight if it was lost. */
    private static void holdStill(Minecraft mc, LocalPlayer player) {
        // Flight is turned back on only when the player may fly.
        if (!player.getAbilities().flying && player.getAbilities().mayfly) {
            setFlying(mc, true);
        }
        player.setDeltaMovement(Vec3.ZERO);
    }

    /** Snap position/look for a posed shot; no-op for poseless (framing) shots. */
    private static void applyPose(LocalPlayer player, Shot shot) {
        Vec3 cam = shot.camera();
        Vec3 tgt = shot.target();
        if (cam == null || tgt == null) {
            return;
        }
        double dx = tgt.x - cam.x;
        double dy = tgt.y - cam.y;
        double dz = tgt.z - cam.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Minecraft yaw is 0 = south (+z), 90 = west (-x); pitch is negative
        // when looking up, hence the negation.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // A target 1 block up and 1 block away horizontally gives atan2 = 45, so pitch is -45
        // (looking up).
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        player.snapTo(cam.x, cam.y, cam.z, yaw, pitch);
        player.setDeltaMovement(Vec3.ZERO);
    }

    private static void grab(Minecraft mc, String name) {
        // Saved as screenshots/neroevents/<name>.png. The result message goes to chat only while a
        // player exists.
        Screenshot.grab(mc.gameDirectory, SUBFOLDER + "/" + name + ".png",
                mainRenderTarget(mc), 1, msg -> {
                    if (mc.player != null) {
                        mc.player.sendSystemMessage(msg);
                    }
                });
    }

    private static void finish(Minecraft mc) {
        setHudHidden(mc, hudWasHidden);
        // Null only when begin() never ran.
        if (cloudsWere != null) {
            mc.options.cloudStatus().set(cloudsWere);
        }
        mc.options.bobView().set(bobViewWas);
        setFlying(mc, flyingWas);
        running = false;
        current = null;
        // Drops any shots left over when the pass ends early.
        QUEUE.clear();
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal(
                    "NeroEvents gallery capture done: see " + "screenshots/" + SUBFOLDER + "/."));
        }
    }

    // The HUD-hidden flag is read and toggled through the gui's hud.
    private static boolean isHudHidden(Minecraft mc) {
        return mc.gui.hud.isHidden();
    }

    private static void setHudHidden(Minecraft mc, boolean hidden) {
        // toggle() flips the state, so it is called only when the current state differs from the
        // one wanted.
        if (mc.gui.hud.isHidden() != hidden) {
            mc.gui.hud.toggle();
        }
    }

    private static RenderTarget mainRenderTarget(Minecraft mc) {
        return mc.gameRenderer.mainRenderTarget();
    }
}
