/*
 * A supply crate entity that falls from the sky, lands, and then holds loot for players. The
 * server builds it with create or display and spawns it. Each server tick it moves down by descent
 * with a sideways drift until it lands. On landing it rolls loot once into a 27-slot container and
 * plays a sound. A landed pod opens as a chest when used and reports to SupplyDropPayload.
 * Repeated hits, or one creative hit, break it and spill its items. Synced tier, landed and open
 * flags drive the client hatch animation and effects, and every field round-trips through save
 * data.
 */
package za.co.weldedor.neroevents.payload.supply;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.fx.EventFx;
import za.co.weldedor.neroevents.menu.MenuOpener;
import za.co.weldedor.neroevents.payload.LootRolls;
import za.co.weldedor.neroevents.payload.PayloadSounds;
import za.co.weldedor.neroevents.payload.registry.CorePayloadEntities;

public class SupplyPodEntity extends Entity {
    /**
     * Synced so the client renderer can read it; stored unclamped, while tier() clamps to 1..3 on
     * read.
     */
    private static final EntityDataAccessor<Integer> DATA_TIER =
            SynchedEntityData.defineId(SupplyPodEntity.class, EntityDataSerializers.INT);
    /**
     * Set only on the server in land() or display(); the client watches it to start the landing
     * flourish.
     */
    private static final EntityDataAccessor<Boolean> DATA_LANDED =
            SynchedEntityData.defineId(SupplyPodEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * True while at least one player has the container open; PodContainer and breakPod maintain
     * it.
     */
    private static final EntityDataAccessor<Boolean> DATA_OPEN =
            SynchedEntityData.defineId(SupplyPodEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Matches the three-row chest menu (3 x 9); rolled or loaded stacks past slot 27 are ignored.
     */
    public static final int SLOTS = 27;
    private static final Component TITLE = Component.translatable("entity.neroevents.supply_pod");
    /** Extra loot rolled when the pod is broken apart by hits. */
    public static final Identifier SALVAGE_TABLE =
            Identifier.fromNamespaceAndPath("neroevents", "entities/supply_pod");
    /** Break progress at which the pod breaks. */
    static final int BREAK_AT = 12;
    /**
     * With BREAK_AT 12, three axe or pickaxe hits break the pod, while any other held item needs
     * twelve.
     */
    static final int TOOL_HIT = 4; // axe / pickaxe
    static final int HAND_HIT = 1;
    /**
     * A gap of more than 100 ticks since the previous hit restarts progress from zero.
     */
    static final int HIT_RESET_TICKS = 100;

    /**
     * Links the pod to its drop event; display pods leave it null, so hits never break them and
     * opening sends no callback.
     */
    @Nullable
    private UUID instanceId;
    /**
     * Blocks moved down per server tick; drift values are added sideways each tick.
     */
    private double descent = 0.35;
    private double driftX;
    private double driftZ;
    @Nullable
    private Identifier lootTable;
    private int lootRolls = 1;
    private long lootBudget;
    private long seedBase;
    private boolean lootRolled;
    private int descentTicks;
    /**
     * Safety cap: once descentTicks exceeds it the pod lands wherever it is.
     */
    private int maxDescentTicks = 600;
    private int breakProgress;
    /**
     * Half of MIN_VALUE keeps tickCount - lastHitTick from overflowing while still exceeding the
     * reset window on the first hit.
     */
    private int lastHitTick = Integer.MIN_VALUE / 2;
    private final PodContainer container = new PodContainer();

    /** Client-side latch of the first landed sync -> starts the open flourish. */
    private int clientLandedAt = -1;
    /**
     * Client-only open fraction in 0..1; hatchPrev keeps last tick's value for partial-tick
     * interpolation.
     */
    private float hatch;
    private float hatchPrev;

    public SupplyPodEntity(EntityType<? extends SupplyPodEntity> type, Level level) {
        super(type, level);
        // Gravity is off because tick() sets the velocity itself every tick.
        setNoGravity(true);
    }

    /** Server-side construction; not spawned yet. */
    @Nullable
    static SupplyPodEntity create(ServerLevel level, SupplyDropPayload.PodSpec spec) {
        SupplyPodEntity pod = new SupplyPodEntity(CorePayloadEntities.SUPPLY_POD.get(), level);
        pod.setPos(spec.x(), spec.y(), spec.z());
        pod.instanceId = spec.instanceId();
        pod.entityData.set(DATA_TIER, spec.tier());
        pod.descent = spec.descent();
        pod.driftX = spec.driftX();
        pod.driftZ = spec.driftZ();
        pod.lootTable = spec.lootTable();
        pod.lootRolls = spec.lootRolls();
        pod.lootBudget = spec.lootBudget();
        pod.seedBase = spec.seedBase();
        // Example: spawn y 200, world floor -64 gives height 264, then (264 + 64) / 0.35 = 937.1,
        // rounded up to 938 ticks; the 400 clamp and 0.05 floor bound the result and avoid
        // dividing by zero.
        double height = Math.max(1.0, spec.y() - level.getMinY());
        double clamped = Math.min(height, 400.0);
        pod.maxDescentTicks = (int) Math.ceil((clamped + 64.0) / Math.max(0.05, spec.descent()));
        return pod;
    }

    /** Builds a display pod that carries no loot; not spawned yet. */
    public static SupplyPodEntity display(ServerLevel level, double x, double y, double z, int tier, boolean landed) {
        SupplyPodEntity pod = new SupplyPodEntity(CorePayloadEntities.SUPPLY_POD.get(), level);
        pod.setPos(x, y, z);
        pod.entityData.set(DATA_TIER, Math.max(1, Math.min(3, tier)));
        pod.entityData.set(DATA_LANDED, landed);
        // Marking loot as rolled makes land() add nothing and contentsEmpty() true right away.
        pod.lootRolled = true; // display pods carry no loot
        pod.descent = 0.05; // slow descent
        return pod;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_TIER, 1);
        builder.define(DATA_LANDED, false);
        builder.define(DATA_OPEN, false);
    }

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        return LinearInterpolationHandler.create(this);
    }

    public int tier() {
        return Math.max(1, Math.min(3, entityData.get(DATA_TIER)));
    }

    public boolean isLanded() {
        return entityData.get(DATA_LANDED);
    }

    public boolean isOpenForRender() {
        return entityData.get(DATA_OPEN);
    }

    // -- Client animation ---------------------------------------------------

    private void clientAnimate() {
        // Runs once per entity, on the first tick the landed flag is seen.
        if (isLanded() && clientLandedAt < 0) {
            // Don't spawn the opening flourish on entities already present at login.
            clientLandedAt = tickCount < 3 ? tickCount - 1000 : tickCount;
        }
        hatchPrev = hatch;
        // Opening takes 10 ticks at 0.10 per tick; closing takes 6 ticks at 1/6 per tick.
        hatch = isOpenForRender()
                ? Math.min(1f, hatch + 0.10f)
                : Math.max(0f, hatch - (1f / 6f));
    }

    public float ticksSinceLanded(float partialTick) {
        // Returns -1 until landing has been latched, so callers can tell the pod is still falling.
        return clientLandedAt < 0 ? -1f : (tickCount - clientLandedAt) + partialTick;
    }

    public float hatchOpen(float partialTick) {
        return hatchPrev + (hatch - hatchPrev) * partialTick;
    }

    /** True once the loot was rolled and the container is empty. */
    boolean contentsEmpty() {
        return lootRolled && container.isEmpty();
    }

    // -- Physics ------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Physics run only on the server; the client gets positions through the linear
        // interpolation handler and only animates.
        if (level().isClientSide()) {
            clientAnimate();
            EventFx.podTick(this);
            return;
        }

        if (isLanded()) {
            setDeltaMovement(Vec3.ZERO);
            return;
        }

        setDeltaMovement(driftX, -descent, driftZ);
        move(MoverType.SELF, getDeltaMovement());
        descentTicks++;

        // The tick cap and the check for falling below the world floor make the pod land even if
        // it never touches a surface.
        if (onGround() || isInWater() || isInLava() || descentTicks > maxDescentTicks || getY() < level().getMinY()) {
            land();
        }
    }

    private void land() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        setDeltaMovement(Vec3.ZERO);
        entityData.set(DATA_LANDED, true);
        rollLoot(serverLevel);
        PayloadSounds.playLayered(serverLevel, getX(), getY(), getZ(), "entity.supply_pod.land", 64f);
    }

    private void rollLoot(ServerLevel serverLevel) {
        // Idempotent: the flag is set before the null-table check, so a pod with no table still
        // counts as rolled and is never rolled again.
        if (lootRolled) {
            return;
        }
        lootRolled = true;
        Identifier table = lootTable;
        if (table == null) {
            return;
        }
        // Mixing the entity UUID into the shared seed gives pods from one drop different loot; the
        // salvage roll uses the UUID's other half.
        long seed = seedBase ^ getUUID().getLeastSignificantBits();
        List<ItemStack> stacks = SupplyDropPayload.rollPod(
                (t, rolls, s) -> LootRolls.roll(serverLevel, t, rolls, s, blockPosition()),
                LootRolls::valueOf, table, lootRolls, seed, lootBudget);
        for (int i = 0; i < stacks.size() && i < SLOTS; i++) {
            container.setItem(i, stacks.get(i));
        }
    }

    // -- Interaction --------------------------------------------------------

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hitLocation) {
        // PASS before landing lets the interaction fall through to other targets.
        if (!isLanded()) {
            return InteractionResult.PASS;
        }
        if (!level().isClientSide() && player instanceof ServerPlayer serverPlayer) {
            InteractionResult result = MenuOpener.openOrConsume(
                    serverPlayer,
                    new SimpleMenuProvider((id, inv, p) -> ChestMenu.threeRows(id, inv, container), TITLE));
            UUID instance = instanceId;
            if (result == InteractionResult.SUCCESS && instance != null
                    && level() instanceof ServerLevel serverLevel) {
                // The callback fires only when the menu opening reports SUCCESS and the pod
                // belongs to an event.
                SupplyDropPayload.onPodOpened(serverLevel.getServer(), instance, getUUID(), serverPlayer);
            }
            return result;
        }
        // Client side reports success so the hand swing plays; the server decides the real result.
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isPickable() {
        // Keeps the pod targetable for both use and attack until it is removed.
        return !isRemoved();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return onHit(level, source);
    }

    private boolean onHit(ServerLevel level, DamageSource source) {
        // Returning false means the hit had no effect: airborne, display and removed pods ignore
        // damage.
        if (isRemoved() || !isLanded() || instanceId == null) {
            return false;
        }
        // Only direct player melee counts; projectiles and other indirect damage, where the direct
        // entity is not the player, are ignored.
        if (!(source.getEntity() instanceof ServerPlayer player) || source.getDirectEntity() != player) {
            return false;
        }
        if (player.isSpectator()) {
            return false;
        }
        // Creative players break it at once without the salvage roll.
        if (player.getAbilities().instabuild) {
            breakPod(level, player, false);
            return true;
        }
        if (tickCount - lastHitTick > HIT_RESET_TICKS) {
            breakProgress = 0; // hits must come in quick succession
        }
        lastHitTick = tickCount;
        ItemStack tool = player.getMainHandItem();
        // Example: axe, fist, axe within the window gives 4, 5, 9, and one more axe hit reaches 13
        // and breaks it.
        breakProgress += (tool.is(ItemTags.AXES) || tool.is(ItemTags.PICKAXES)) ? TOOL_HIT : HAND_HIT;
        if (breakProgress >= BREAK_AT) {
            breakPod(level, player, true);
        } else {
            level.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.METAL_HIT, SoundSource.BLOCKS, 0.8f, 0.9f);
        }
        return true;
    }

    private void breakPod(ServerLevel level, ServerPlayer player, boolean salvage) {
        rollLoot(level); // break-open before opening still pays out
        UUID instance = instanceId;
        if (instance != null) {
            SupplyDropPayload.onPodBroken(level.getServer(), instance, getUUID(), player);
        }
        List<ItemStack> drops = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            // Taking stacks out of the slots leaves the container empty, so items are not left
            // behind in it once they are dropped as item entities.
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty()) {
                drops.add(stack);
            }
        }
        if (salvage) {
            drops.addAll(LootRolls.roll(level, SALVAGE_TABLE, 1,
                    seedBase ^ getUUID().getMostSignificantBits(), blockPosition()));
        }
        // Clearing the open flag and discarding makes stillValid fail, which closes any menus
        // still viewing the container.
        container.setChanged();
        entityData.set(DATA_OPEN, false);
        discard();
        // Drops use the pod's position, which stays readable after discard, half a block up.
        for (ItemStack stack : drops) {
            Containers.dropItemStack(level, getX(), getY() + 0.5, getZ(), stack);
        }
        level.playSound(null, getX(), getY(), getZ(),
                SoundEvents.METAL_BREAK, SoundSource.BLOCKS, 1f, 0.8f);
    }

    // -- Persistence --------------------------------------------------------

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        String instance = input.getStringOr("NeroEventsInstance", "");
        // A missing key gives null, and an unparseable string also gives null through parseUuid.
        instanceId = instance.isEmpty() ? null : parseUuid(instance);
        entityData.set(DATA_TIER, input.getIntOr("Tier", 1));
        entityData.set(DATA_LANDED, input.getBooleanOr("Landed", false));
        descent = input.getDoubleOr("Descent", 0.35);
        driftX = input.getDoubleOr("DriftX", 0.0);
        driftZ = input.getDoubleOr("DriftZ", 0.0);
        String table = input.getStringOr("LootTable", "");
        // tryParse yields null for a malformed identifier, which rollLoot treats as no table.
        lootTable = table.isEmpty() ? null : Identifier.tryParse(table);
        lootRolls = input.getIntOr("LootRolls", 1);
        lootBudget = input.getLongOr("LootBudget", 0L);
        seedBase = input.getLongOr("SeedBase", 0L);
        lootRolled = input.getBooleanOr("LootRolled", false);
        descentTicks = input.getIntOr("DescentTicks", 0);
        maxDescentTicks = input.getIntOr("MaxDescentTicks", 600);
        // The optional-stack codec keeps empty entries, so item indices map straight to slot
        // numbers.
        List<ItemStack> items = input.read("Items", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        // Clearing first ensures slots absent from the saved list end up empty.
        container.clearContent();
        for (int i = 0; i < items.size() && i < SLOTS; i++) {
            container.setItem(i, items.get(i));
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        UUID instance = instanceId;
        if (instance != null) {
            output.putString("NeroEventsInstance", instance.toString());
        }
        // Writes the clamped tier, so an out-of-range synced value is corrected on the next save.
        output.putInt("Tier", tier());
        output.putBoolean("Landed", isLanded());
        output.putDouble("Descent", descent);
        output.putDouble("DriftX", driftX);
        output.putDouble("DriftZ", driftZ);
        Identifier table = lootTable;
        if (table != null) {
            output.putString("LootTable", table.toString());
        }
        output.putInt("LootRolls", lootRolls);
        output.putLong("LootBudget", lootBudget);
        output.putLong("SeedBase", seedBase);
        output.putBoolean("LootRolled", lootRolled);
        output.putInt("DescentTicks", descentTicks);
        output.putInt("MaxDescentTicks", maxDescentTicks);
        // All 27 slots are written, empty ones included, to keep slot positions on reload.
        List<ItemStack> items = new ArrayList<>(SLOTS);
        for (int i = 0; i < SLOTS; i++) {
            items.add(container.getItem(i));
        }
        output.store("Items", ItemStack.OPTIONAL_CODEC.listOf(), items);
    }

    @Nullable
    private static UUID parseUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The pod's loot container. */
    private final class PodContainer extends SimpleContainer {
        /**
         * Count of open menus; the open sound and the open flag depend on it.
         */
        private int viewers;

        PodContainer() {
            super(SLOTS);
        }

        @Override
        public boolean stillValid(Player player) {
            // 64 is 8 blocks squared; a removed pod is never valid.
            return !isRemoved() && player.distanceToSqr(SupplyPodEntity.this) <= 64.0D;
        }

        @Override
        public void startOpen(ContainerUser user) {
            viewers++;
            // Only the first viewer triggers the open sound, so extra viewers stay silent.
            if (viewers == 1 && level() instanceof ServerLevel serverLevel) {
                PayloadSounds.playLayered(serverLevel, getX(), getY(), getZ(), "entity.supply_pod.open", 16f);
            }
            entityData.set(DATA_OPEN, true);
        }

        @Override
        public void stopOpen(ContainerUser user) {
            // Clamped at zero so an unmatched stop call cannot drive the count negative.
            viewers = Math.max(0, viewers - 1);
            entityData.set(DATA_OPEN, viewers > 0);
        }
    }
}
