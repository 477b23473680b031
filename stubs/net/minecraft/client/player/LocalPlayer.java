// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (the host is not served here): the player at the
// keyboard. Shares inventory and abilities with its server-side self; each tick a client move (snapTo) is sent to
// the server, otherwise the client follows the server's position. Chat it receives is shown and printed.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private boolean moved;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.connection = connection;
        ServerPlayer self = connection.serverPlayer();
        setUUID(self.getUUID());
        super.snapTo(self.getX(), self.getY(), self.getZ(), self.getViewYRot(1.0F), self.getViewXRot(1.0F));
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) super.level();
    }

    @Override
    public Inventory getInventory() {
        return connection.serverPlayer().getInventory();
    }

    @Override
    public Abilities getAbilities() {
        return connection.serverPlayer().getAbilities();
    }

    @Override
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.addChat(message);
        System.out.println("[chat] " + message.getString());
    }

    @Override
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        super.snapTo(x, y, z, yRot, xRot);
        moved = true;
    }

    /** Closes the open container on both sides, and its screen. */
    @Override
    public void closeContainer() {
        connection.closeContainer();
        super.closeContainer();
        Minecraft.getInstance().gui.setScreen(null);
    }

    @Override
    public void tick() {
        super.tick();
        ServerPlayer self = connection.serverPlayer();
        if (moved) {
            self.snapTo(getX(), getY(), getZ(), getViewYRot(1.0F), getViewXRot(1.0F));
            moved = false;
        } else if (self.getX() != getX() || self.getY() != getY() || self.getZ() != getZ()
                || self.getViewYRot(1.0F) != getViewYRot(1.0F) || self.getViewXRot(1.0F) != getViewXRot(1.0F)) {
            super.snapTo(self.getX(), self.getY(), self.getZ(), self.getViewYRot(1.0F), self.getViewXRot(1.0F));
        }
        setDeltaMovement(self.getDeltaMovement());
        connection.tick();
    }
}
