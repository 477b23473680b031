// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity (the host is not served here): a dropped stack that falls and is picked up by a player who comes within reach.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ItemEntity extends Entity {
    private static final EntityType<ItemEntity> TYPE =
            EntityType.Builder.<ItemEntity>of((t, l) -> null, MobCategory.MISC).sized(0.25f, 0.25f).build(null);
    private ItemStack stack;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(TYPE, level);
        this.stack = stack;
        setPos(x, y, z);
    }

    public ItemStack getItem() { return stack; }

    @Override
    public void tick() {
        super.tick();
        if (!onGround()) setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        move(MoverType.SELF, getDeltaMovement());
        if (level().isClientSide()) return;
        for (Player p : level().players()) {
            // This stub lets any live player within 1.5 blocks pick the stack up on the very first
            // tick, with no pickup delay as Minecraft has.
            if (p.isAlive() && p.distanceToSqr(this) <= 2.25) p.getInventory().add(stack);
        }
        if (stack.isEmpty()) discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    /**
     * Damage never destroys a dropped stack in this stub, unlike Minecraft, where fire, lava or
     * explosions remove it.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    @Override protected void readAdditionalSaveData(ValueInput input) { stack = input.read("Item", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY); }
    @Override protected void addAdditionalSaveData(ValueOutput output) { output.store("Item", ItemStack.OPTIONAL_CODEC, stack); }
}
