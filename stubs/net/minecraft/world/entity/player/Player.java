// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (the host is not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A player: inventory, abilities, experience, the open menu; messages go to the subclass (server or client player). */
public abstract class Player extends LivingEntity implements ContainerUser {
    private static final EntityType<Player> TYPE =
            EntityType.Builder.<Player>of((t, l) -> null, MobCategory.MISC).sized(0.6f, 1.8f).build(null);

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private ItemStack offhand = ItemStack.EMPTY;
    public int totalExperience;
    public AbstractContainerMenu containerMenu;
    private int nextContainerId;

    protected Player(Level level) { super(TYPE, level); }

    public abstract void sendSystemMessage(Component message);
    public void sendOverlayMessage(Component message) { sendSystemMessage(message); }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() { }
    public boolean isCreative() { return abilities.instabuild; }
    /** This host has no spectator game mode. */
    public boolean isSpectator() { return false; }

    public void giveExperiencePoints(int points) { totalExperience = Math.max(0, totalExperience + points); }

    public ItemStack getMainHandItem() { return inventory.getSelectedItem(); }
    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : offhand; }

    /** Builds the provider's menu and makes it the open one; empty when the provider gives none. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        closeContainer();
        int id = nextContainerId = nextContainerId % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(id, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(id);
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = null;
    }

    /** A player is not removed on death: it comes back at full health where it stands. */
    @Override protected void die() { health = MAX_HEALTH; }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }

    @Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); totalExperience = input.getIntOr("XpTotal", 0); }
    @Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); output.putInt("XpTotal", totalExperience); }
}
