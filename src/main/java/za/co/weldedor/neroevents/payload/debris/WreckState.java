/*
 * Keeps the list of placed wreck records and one integer decay cursor as saved data on the
 * overworld, serving them through the WreckDecay.Store methods. Saving goes through a private Root
 * record that the codec maps to and from the live object. The add method appends a record and
 * drops the oldest ones past a cap, moving the cursor back so it keeps its target. Every public
 * accessor is synchronized, and records() hands out a copy instead of the live list.
 */
package za.co.weldedor.neroevents.payload.debris;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * Persisted index of every placed wreck plus the single decay cursor.
 *
 * <p>Records survive restart. Bounded: the oldest records are evicted past the cap.
 */
public final class WreckState extends SavedData implements WreckDecay.Store {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroevents", "wrecks");
    public static final int SCHEMA_VERSION = 1;

    /**
     * Missing optional fields default to rotation NONE, stage 0 and no cells.
     */
    static final Codec<WreckDecay.WreckRecord> RECORD_CODEC = RecordCodecBuilder.create(inst -> inst.group(
            UUIDUtil.CODEC.fieldOf("instance").forGetter(WreckDecay.WreckRecord::instanceId),
            Identifier.CODEC.fieldOf("dimension").forGetter(WreckDecay.WreckRecord::dimension),
            BlockPos.CODEC.fieldOf("origin").forGetter(WreckDecay.WreckRecord::origin),
            Identifier.CODEC.fieldOf("variant").forGetter(WreckDecay.WreckRecord::variant),
            Rotation.CODEC.optionalFieldOf("rotation", Rotation.NONE).forGetter(WreckDecay.WreckRecord::rotation),
            Codec.LONG.fieldOf("placed_at").forGetter(WreckDecay.WreckRecord::placedAtEpochMs),
            Codec.INT.optionalFieldOf("stage", 0).forGetter(WreckDecay.WreckRecord::stage),
            BlockPos.CODEC.listOf().optionalFieldOf("cells", List.of()).forGetter(WreckDecay.WreckRecord::cells)
    ).apply(inst, WreckDecay.WreckRecord::new));

    /**
     * A file with no schema_version reads as version 1, and writing always stamps SCHEMA_VERSION;
     * fromData does not read the version.
     */
    public static final Codec<WreckState> CODEC = RecordCodecBuilder.<Root>create(inst -> inst.group(
                    Codec.INT.optionalFieldOf("schema_version", SCHEMA_VERSION).forGetter(Root::schemaVersion),
                    Codec.INT.optionalFieldOf("cursor", 0).forGetter(Root::cursor),
                    RECORD_CODEC.listOf().optionalFieldOf("records", List.of()).forGetter(Root::records)
            ).apply(inst, Root::new))
            .xmap(WreckState::fromData, WreckState::toData);

    public static final SavedDataType<WreckState> TYPE =
            SavedDataCompat.type(ID, WreckState::new, CODEC);

    public static WreckState get(MinecraftServer server) {
        return SavedDataRecovery.get(server.overworld(), TYPE, WreckState::new, ID.toString());
    }

    private final List<WreckDecay.WreckRecord> records = new ArrayList<>();
    private int cursor;

    /** Records a freshly stamped wreck; the cap evicts from the front (oldest first). */
    public synchronized void add(WreckDecay.WreckRecord record, int max) {
        // Records with no placed cells are never stored.
        if (record == null || record.cells().isEmpty()) {
            return;
        }
        records.add(record);
        // A cap of zero or less still keeps one record. For example, with a cap of 3, three
        // records and the cursor at 2, adding a fourth evicts index 0 and moves the cursor to 1,
        // which is the same record.
        int ceiling = Math.max(1, max);
        while (records.size() > ceiling) {
            records.remove(0);
            // Keep the cursor on the record it was pointing at.
            cursor = Math.max(0, cursor - 1);
        }
        setDirty();
    }

    @Override
    public synchronized List<WreckDecay.WreckRecord> records() {
        return List.copyOf(records);
    }

    @Override
    public synchronized void replaceAll(List<WreckDecay.WreckRecord> next) {
        // The cursor is left as it was, so the caller sets it to suit the new list.
        records.clear();
        records.addAll(next);
        setDirty();
    }

    @Override
    public synchronized int cursor() {
        return cursor;
    }

    @Override
    public synchronized void cursor(int next) {
        // A negative cursor is stored as 0. No setDirty is called here, so a cursor change alone
        // is written out only when something else marks the data dirty.
        cursor = Math.max(0, next);
    }

    private synchronized Root toData() {
        // This snapshots under the lock, so the saved list cannot change during encoding.
        return new Root(SCHEMA_VERSION, cursor, List.copyOf(records));
    }

    private static WreckState fromData(Root root) {
        WreckState state = new WreckState();
        state.records.addAll(root.records());
        // A negative cursor read from disk is clamped to 0, just as in cursor(int).
        state.cursor = Math.max(0, root.cursor());
        return state;
    }

    private record Root(int schemaVersion, int cursor, List<WreckDecay.WreckRecord> records) {
    }
}
