package za.co.weldedor.neroevents.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import za.co.weldedor.neroevents.console.ConsoleBlocks;
import za.co.weldedor.neroevents.console.EventConsoleBlock;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.payload.debris.DebrisEntity;
import za.co.weldedor.neroevents.payload.debris.SalvageCrateBlock;
import za.co.weldedor.neroevents.payload.meteor.CraterPocketBlockEntity;
import za.co.weldedor.neroevents.payload.meteor.MeteorEntity;
import za.co.weldedor.neroevents.payload.registry.CorePayloadBlocks;
import za.co.weldedor.neroevents.payload.supply.SupplyPodEntity;
import za.co.weldedor.neroevents.protect.ProtectionEvaluation;
import za.co.weldedor.neroevents.storm.StormVariant;
import za.co.weldedor.neroevents.war.WarBlocks;

/**
 * {@code /neroevents gallery}: builds the Event Gallery behind the player (or with the stress
 * field), clears it, and drives the running demo's cues and storm preview. Also the label and
 * spawn helpers every gallery entity goes through, so a clear finds them by tag.
 */
public final class GalleryCommands {

    /** What a build adds: the gallery, or the gallery plus the stress field. */
    public enum Mode { ALL, STRESS }

    private GalleryCommands() {}

    /** The {@code gallery} subtree; its permission is set where it is attached. */
    static LiteralArgumentBuilder<CommandSourceStack> tree() {
        LiteralArgumentBuilder<CommandSourceStack> cue = EventCommands.literal("cue");
        for (String id : GalleryStations.CUE_IDS) {
            cue.then(EventCommands.literal(id).executes(c -> cue(c, id)));
        }
        LiteralArgumentBuilder<CommandSourceStack> storm = EventCommands.literal("storm");
        for (String id : GalleryStations.STORM_IDS) {
            storm.then(EventCommands.literal(id).executes(c -> storm(c, id)));
        }
        return EventCommands.literal("gallery")
                .executes(c -> build(c, Mode.ALL))
                .then(EventCommands.literal("stress").executes(c -> build(c, Mode.STRESS)))
                .then(EventCommands.literal("clear").executes(GalleryCommands::clear))
                .then(cue)
                .then(storm);
    }

    /** A floating name: an invisible, still, invulnerable armour stand tagged as gallery content. */
    static void label(ServerLevel level, BlockPos pos, String text) {
        ArmorStand stand = new ArmorStand(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        stand.setInvisible(true);
        stand.setNoGravity(true);
        stand.setPermanentlyInvulnerable(true);
        stand.setCustomName(Component.literal(text));
        stand.setCustomNameVisible(true);
        spawn(level, stand);
    }

    /** Tags the entity as gallery content, so a clear removes it, and adds it to the level. */
    static void spawn(ServerLevel level, Entity entity) {
        entity.addTag(GalleryLayout.ENTITY_TAG);
        level.addFreshEntity(entity);
    }

    // ----- Build ----------------------------------------------------------------------------

    /** Builds at the player's block, which every offset and the capture harness's poses count from. */
    private static int build(CommandContext<CommandSourceStack> c, Mode mode) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        BlockPos origin = player.blockPosition();
        floor(level, origin);
        exhibits(level, origin);
        // The showcase goes where an operator stands on purpose, so no protection source vetoes
        // its crater and wrecks; the crater world still keeps every write inside the clear box.
        ProtectionEvaluation evaluation = new ProtectionEvaluation(EventEngine.get(server).world(), List.of());
        GalleryShowcase.BuildReport report = GalleryShowcase.buildStations(level, origin, evaluation);
        EventCommands.ok(c, "command.neroevents.gallery.built", report.stations());
        if (!report.missingMods().isEmpty()) {
            EventCommands.ok(c, "command.neroevents.gallery.missing", String.join(", ", report.missingMods()));
        }
        if (mode == Mode.STRESS) {
            EventCommands.ok(c, "command.neroevents.gallery.stress", GalleryShowcase.buildStress(level, origin));
        }
        GalleryShowcase.startSession(server, player, origin, mode, report.mobs());
        return report.stations();
    }

    /** The floor row across the footprint, lamps where the layout puts them, and the stand marker. */
    private static void floor(ServerLevel level, BlockPos origin) {
        BlockState tile = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockState lamp = Blocks.SEA_LANTERN.defaultBlockState();
        for (int dx = GalleryLayout.MIN_DX; dx <= GalleryLayout.MAX_DX; dx++) {
            for (int dz = GalleryLayout.MIN_DZ; dz <= GalleryLayout.MAX_DZ; dz++) {
                if (GalleryLayout.onFloor(dx, dz)) {
                    level.setBlockAndUpdate(origin.offset(dx, 0, dz), GalleryLayout.lamp(dx, dz) ? lamp : tile);
                }
            }
        }
        level.setBlockAndUpdate(GalleryLayout.MARKER.at(origin), Blocks.CRYING_OBSIDIAN.defaultBlockState());
    }

    /** The exhibit rows: the blocks, the pods and beacon, and the hanging meteors and debris, each labelled. */
    private static void exhibits(ServerLevel level, BlockPos origin) {
        for (GalleryLayout.Exhibit e : GalleryLayout.BLOCKS) {
            BlockPos at = e.at().at(origin);
            level.setBlockAndUpdate(at, exhibitBlock(e.id()));
            // An empty pocket: no instance, no loot table.
            if (level.getBlockEntity(at) instanceof CraterPocketBlockEntity pocket) {
                pocket.configure(null, null, 0L, 0L);
            }
        }
        for (GalleryLayout.Exhibit e : GalleryLayout.POD_ROW) {
            BlockPos at = e.at().at(origin);
            double x = at.getX() + 0.5, y = at.getY(), z = at.getZ() + 0.5;
            switch (e.id()) {
                case "war_beacon" -> level.setBlockAndUpdate(at, WarBlocks.WAR_BEACON.get().defaultBlockState());
                case "supply_pod_descending" -> spawn(level, SupplyPodEntity.display(level, x, y, z, 1, false));
                // supply_pod_t1..t3: the tier is the id's last digit.
                default -> spawn(level, SupplyPodEntity.display(level, x, y, z,
                        e.id().charAt(e.id().length() - 1) - '0', true));
            }
        }
        for (GalleryLayout.Exhibit e : GalleryLayout.HANGING) {
            BlockPos at = e.at().at(origin);
            double x = at.getX() + 0.5, y = at.getY(), z = at.getZ() + 0.5;
            spawn(level, "debris".equals(e.id()) ? DebrisEntity.display(level, x, y, z)
                    : MeteorEntity.display(level, x, y, z));
        }
        for (GalleryLayout.Exhibit e : GalleryLayout.all()) {
            label(level, e.at().plus(0, 2, 0).at(origin), e.label());
        }
    }

    private static BlockState exhibitBlock(String id) {
        return switch (id) {
            case "meteor_slag" -> CorePayloadBlocks.METEOR_SLAG.get().defaultBlockState();
            case "cooled_crust" -> CorePayloadBlocks.COOLED_CRUST.get().defaultBlockState();
            case "embedded_meteor_ore" -> CorePayloadBlocks.EMBEDDED_METEOR_ORE.get().defaultBlockState();
            case "crater_pocket" -> CorePayloadBlocks.CRATER_POCKET.get().defaultBlockState();
            case "event_console" -> console(false);
            case "event_console_active" -> console(true);
            case "hull_plating" -> CorePayloadBlocks.HULL_PLATING.get().defaultBlockState();
            case "scorched_panel" -> CorePayloadBlocks.SCORCHED_PANEL.get().defaultBlockState();
            case "bent_strut" -> CorePayloadBlocks.BENT_STRUT.get().defaultBlockState();
            case "salvage_crate" -> crate(false);
            case "salvage_crate_open" -> crate(true);
            default -> throw new IllegalStateException("No block for gallery exhibit " + id);
        };
    }

    /** A console facing the player's side of the row; GalleryDemo keeps only the active one lit. */
    private static BlockState console(boolean active) {
        return ConsoleBlocks.EVENT_CONSOLE.get().defaultBlockState()
                .setValue(EventConsoleBlock.FACING, Direction.SOUTH)
                .setValue(EventConsoleBlock.ACTIVE, active);
    }

    private static BlockState crate(boolean open) {
        return CorePayloadBlocks.SALVAGE_CRATE.get().defaultBlockState()
                .setValue(SalvageCrateBlock.FACING, Direction.SOUTH)
                .setValue(SalvageCrateBlock.OPEN, open);
    }

    // ----- Clear ----------------------------------------------------------------------------

    /**
     * Ends the player's demo and any demo built at this block, removes the tagged gallery entities
     * in the wipe box, then empties the box.
     */
    private static int clear(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        ServerLevel level = player.level();
        BlockPos origin = player.blockPosition();
        GalleryShowcase.endOwnedBy(player);
        GalleryShowcase.endIfAt(level, origin);

        GalleryLayout.Box box = GalleryLayout.CLEAR_BOX;
        BlockPos min = origin.offset(box.minDx(), box.minDy(), box.minDz());
        BlockPos max = origin.offset(box.maxDx(), box.maxDy(), box.maxDz());
        // Entities go first, so nothing hangs on a wall that is about to vanish.
        List<Entity> content = level.getEntitiesOfClass(Entity.class,
                new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1),
                e -> e.getTags().contains(GalleryLayout.ENTITY_TAG));
        content.forEach(Entity::discard);
        BlockState air = Blocks.AIR.defaultBlockState();
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (!level.getBlockState(pos).isAir()) {
                level.setBlock(pos, air, Block.UPDATE_CLIENTS);
            }
        }
        EventCommands.ok(c, "command.neroevents.gallery.cleared", content.size());
        return 1;
    }

    // ----- Demo controls --------------------------------------------------------------------

    private static int cue(CommandContext<CommandSourceStack> c, String id) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        if (GalleryShowcase.session() == null) {
            EventCommands.fail(c, "command.neroevents.gallery.no_session");
            return 0;
        }
        // With a session running, only the console cue can fail: no console within six blocks.
        if (!GalleryShowcase.cue(player, id)) {
            EventCommands.fail(c, "command.neroevents.gallery.no_console");
            return 0;
        }
        EventCommands.ok(c, "command.neroevents.gallery.cue", id);
        return 1;
    }

    /** Pins one storm preset on the demo's storm post, or turns the preview off. */
    private static int storm(CommandContext<CommandSourceStack> c, String id) {
        if (GalleryShowcase.session() == null) {
            EventCommands.fail(c, "command.neroevents.gallery.no_session");
            return 0;
        }
        if ("off".equals(id)) {
            GalleryShowcase.stormOff();
            EventCommands.ok(c, "command.neroevents.gallery.storm_off");
            return 1;
        }
        StormVariant variant = Arrays.stream(StormVariant.values())
                .filter(v -> v.serializedName().equals(id)).findFirst().orElseThrow();
        GalleryShowcase.pinStorm(variant);
        EventCommands.ok(c, "command.neroevents.gallery.storm", id);
        return 1;
    }
}
