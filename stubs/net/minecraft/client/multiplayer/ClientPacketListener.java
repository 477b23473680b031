// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (the host is not served here): the
// local player's connection to the integrated server in the same process. Commands the client sends run on the
// server as that player; packets the server sends arrive in handle(..); each tick the chat the server sent the
// player is shown and a container the server opened or closed for the player opens or closes its screen.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ClientPacketListener implements ClientGamePacketListener {
    private final MinecraftServer server;
    private final ServerPlayer serverPlayer;
    private AbstractContainerMenu shownMenu;
    private int chatSeen;

    public ClientPacketListener(MinecraftServer server, ServerPlayer serverPlayer) {
        this.server = server;
        this.serverPlayer = serverPlayer;
        this.chatSeen = serverPlayer.messages.size();
        serverPlayer.connection.receiver = this::handle;
    }

    /** The local player as the server knows it. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Runs a command (no leading slash) on the server as the player, the way typed chat commands are sent. */
    public void sendCommand(String command) {
        server.execute(() -> server.getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), command));
    }

    /** Tells the server the player closed the open container. */
    public void closeContainer() {
        server.execute(serverPlayer::closeContainer);
        shownMenu = null;
    }

    public void handle(Packet<?> packet) {
        if (packet instanceof ClientboundSoundPacket p) {
            Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(p.sound().value(), p.source(),
                    p.volume(), p.pitch(), RandomSource.create(), p.x(), p.y(), p.z()));
        }
    }

    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        while (chatSeen < serverPlayer.messages.size()) mc.gui.addChat(serverPlayer.messages.get(chatSeen++));
        AbstractContainerMenu open = serverPlayer.containerMenu;
        if (open == shownMenu) return;
        AbstractContainerMenu old = shownMenu;
        shownMenu = open;
        if (open != null) {
            MenuScreens.create(open.getType(), mc, open.containerId, Component.empty());
        } else if (mc.gui.screen() instanceof AbstractContainerScreen<?> screen && old != null
                && screen.getMenu().containerId == old.containerId) {
            mc.gui.setScreen(null);
        }
    }
}
