// Stand-in for Minecraft's net.minecraft.world.entity.decoration.GlowItemFrame (the host is not served here): a glowing frame hung on a block face, showing one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class GlowItemFrame extends Entity {
    private static final EntityType<GlowItemFrame> TYPE =
            EntityType.Builder.<GlowItemFrame>of((t, l) -> null, MobCategory.MISC).sized(0.5f, 0.5f).build(null);
    private Direction facing;
    private boolean fixed, invisible;
    private ItemStack item = ItemStack.EMPTY;

    public GlowItemFrame(Level level, BlockPos pos, Direction facing) {
        super(TYPE, level);
        this.facing = facing;
        setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public ItemStack getItem() { return item; }
    /**
     * The update flag is ignored in this stub, whereas Minecraft's frame uses it to notify
     * neighbouring blocks.
     */
    public void setItem(ItemStack stack, boolean update) { item = stack.copy(); }
    public Direction getDirection() { return facing; }

    /** Fixed frames cannot be broken or emptied. */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (fixed || isInvulnerable()) return false;
        // Any accepted hit removes the whole frame in this stub and drops nothing, whereas
        // Minecraft first knocks a held item out of the frame.
        discard();
        return true;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        facing = Direction.values()[Math.floorMod(input.getByteOr("Facing", (byte) facing.ordinal()), Direction.values().length)];
        fixed = input.getBooleanOr("Fixed", false);
        invisible = input.getBooleanOr("Invisible", false);
        item = input.read("Item", ItemStack.OPTIONAL_CODEC).orElse(item);
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        output.putByte("Facing", (byte) facing.ordinal());
        output.putBoolean("Fixed", fixed);
        output.putBoolean("Invisible", invisible);
        output.store("Item", ItemStack.OPTIONAL_CODEC, item);
    }
}
