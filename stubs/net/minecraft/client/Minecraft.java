// Stand-in for Minecraft's net.minecraft.client.Minecraft (the host is not served here): only the members this mod
// calls, plus what the client start drives: one client tick, one GUI frame drawn into the frame buffer (saved as
// PNG by Screenshot), and the player's mouse, keyboard and chat input.
package net.minecraft.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.util.function.Consumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final GameRenderer gameRenderer;
    private final SoundManager soundManager = new SoundManager();
    private final BlockColors blockColors = new BlockColors();
    public LocalPlayer player;
    public ClientLevel level;
    private IntegratedServer singleplayerServer;
    /** GUI pixels per GUI unit in the frame buffer. */
    public float guiScale = 2.0F;
    /** The pointer, in GUI units. */
    public int mouseX;
    public int mouseY;
    /** How a typed chat line is sent (the start routes client commands first); by default commands go to the server. */
    public Consumer<String> chatSender = text -> {
        if (text.startsWith("/") && player != null) player.connection.sendCommand(text.substring(1));
    };
    private String frameError;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    /** A single-player game with a pausing screen open. */
    public boolean isPaused() {
        Screen screen = gui.screen();
        return singleplayerServer != null && screen != null && screen.isPauseScreen();
    }

    public int guiWidth() {
        return (int) Math.ceil(gameRenderer.mainRenderTarget().width / guiScale);
    }

    public int guiHeight() {
        return (int) Math.ceil(gameRenderer.mainRenderTarget().height / guiScale);
    }

    /** Sends a line typed into chat. */
    public void chat(String text) {
        chatSender.accept(text);
    }

    /** One client tick: the open screen, the level and its particles (unless paused), the sounds; then a frame. */
    public void tick() {
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        if (!isPaused()) {
            if (player != null) player.tick();
            if (level != null) level.tick(() -> true);
            particleEngine.tick();
        }
        soundManager.tick();
        renderFrame();
    }

    /** Draws one frame into the frame buffer: the world pass (renderers only, no pixels), then HUD and screen. */
    public void renderFrame() {
        try {
            gameRenderer.renderLevel(1.0F);
            Graphics2D g2 = gameRenderer.mainRenderTarget().image().createGraphics();
            g2.setColor(new Color(0xFF1E2630, true));
            g2.fillRect(0, 0, gameRenderer.mainRenderTarget().width, gameRenderer.mainRenderTarget().height);
            g2.dispose();
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(gameRenderer.mainRenderTarget().image(), guiScale);
            gui.extractFrame(g, mouseX, mouseY, 1.0F);
            g.flush();
        } catch (RuntimeException e) {
            if (!String.valueOf(e).equals(frameError)) {
                frameError = String.valueOf(e);
                System.err.println("[client] frame failed:");
                e.printStackTrace();
            }
        }
    }

    /** Renders a frame and saves it as screenshots/{name}. */
    public void screenshot(String name) {
        renderFrame();
        Screenshot.grab(gameDirectory, name, gameRenderer.mainRenderTarget(), 1, message -> {
            gui.addChat(message);
            System.out.println("[client] " + message.getString());
        });
    }

    /** A left click (press and release) at a GUI position on the open screen; false when nothing took it. */
    public boolean click(double x, double y) {
        mouseX = (int) x;
        mouseY = (int) y;
        Screen screen = gui.screen();
        if (screen == null) return false;
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
        boolean taken = screen.mouseClicked(event, false);
        screen.mouseReleased(event);
        return taken;
    }

    /** Types text into the open screen, one character at a time. */
    public void type(String text) {
        Screen screen = gui.screen();
        if (screen != null) text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
    }

    /** A key press (an SDL scancode): to the open screen, else to the key mappings bound to it. */
    public boolean keyPress(int key, int modifiers) {
        Screen screen = gui.screen();
        if (screen != null) return screen.keyPressed(new KeyEvent(key, 0, modifiers));
        return KeyMapping.click(String.valueOf(key));
    }
}
