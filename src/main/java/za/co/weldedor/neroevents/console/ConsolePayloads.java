/*
 * Defines the wire format of the event console: state messages for the console screen and the live
 * HUD, and intent messages to vote, claim, change privacy, cancel and refresh. Each message pairs
 * a TYPE id with a StreamCodec, and the row records supply static write and read methods that the
 * message codecs call through writeList and readList. Nothing on the wire is tagged, so every
 * write must emit fields in exactly the order its read consumes them. Most counts are clamped to
 * zero before varint encoding, and optional positions are guarded by a boolean flag.
 */
package za.co.weldedor.neroevents.console;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Wire records for the console menu and the live HUD. Every string crossing the boundary
 *  is capped at {@link #MAX_STRING} and every list is bounded on both sides. */
public final class ConsolePayloads {

    /**
     * Caps the live and soon event lists separately, so one snapshot can carry up to 32 event
     * rows.
     */
    public static final int MAX_ROWS = 16;
    /**
     * History and ledger lists are each capped at 20 rows.
     */
    public static final int MAX_HISTORY = 20;
    public static final int MAX_LEDGER = 20;
    public static final int MAX_HUD = 3;
    /**
     * Passed to every writeUtf and readUtf here; FriendlyByteBuf throws on a longer string on
     * either side, so keys and objective text must stay within 128 characters.
     */
    public static final int MAX_STRING = 128;

    /** Sentinel for "no vote" in {@link EventRow#myVote}. */
    public static final byte NO_VOTE = -1;

    /**
     * Holds constants, records and codec helpers only and is never instantiated.
     */
    private ConsolePayloads() {
    }

    /**
     * Builds a payload id in the neroevents namespace; for example the path console_vote gives
     * neroevents:console_vote.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("neroevents", path));
    }

    // ---------------------------------------------------------------------------------------
    // Rows
    // ---------------------------------------------------------------------------------------

    /**
     * Event row. Text is sent as lang keys, not composed prose.
     *
     * @param located whether {@link #location} is written to the wire
     */
    public record EventRow(
            int key,
            byte severity,
            String titleKey,
            String definitionTodoKey,
            String todoKey,
            String whatToDoKey,
            Identifier dimension,
            byte phase,
            int ticksLeft,
            int participants,
            boolean located,
            BlockPos location,
            boolean votingOpen,
            int yes,
            int no,
            int needed,
            byte myVote,
            byte voteBlock
    ) {
        /**
         * The key goes out as a fixed four-byte int, so negative keys survive; counts are clamped,
         * so for example a ticksLeft of -5 arrives as 0.
         */
        static void write(FriendlyByteBuf buf, EventRow r) {
            buf.writeInt(r.key);
            buf.writeByte(r.severity);
            buf.writeUtf(r.titleKey, MAX_STRING);
            buf.writeUtf(r.definitionTodoKey, MAX_STRING);
            buf.writeUtf(r.todoKey, MAX_STRING);
            buf.writeUtf(r.whatToDoKey, MAX_STRING);
            buf.writeIdentifier(r.dimension);
            buf.writeByte(r.phase);
            buf.writeVarInt(Math.max(0, r.ticksLeft));
            buf.writeVarInt(Math.max(0, r.participants));
            buf.writeBoolean(r.located);
            // The position is written only when located is true; the flag written just above tells
            // read whether to expect it.
            if (r.located) {
                buf.writeBlockPos(r.location);
            }
            buf.writeBoolean(r.votingOpen);
            buf.writeVarInt(Math.max(0, r.yes));
            buf.writeVarInt(Math.max(0, r.no));
            buf.writeVarInt(Math.max(0, r.needed));
            // myVote is sent as a raw byte, so the NO_VOTE sentinel -1 arrives unchanged.
            buf.writeByte(r.myVote);
            buf.writeByte(r.voteBlock);
        }

        static EventRow read(FriendlyByteBuf buf) {
            int key = buf.readInt();
            byte severity = buf.readByte();
            String title = buf.readUtf(MAX_STRING);
            String definitionTodo = buf.readUtf(MAX_STRING);
            String todo = buf.readUtf(MAX_STRING);
            String whatToDo = buf.readUtf(MAX_STRING);
            Identifier dimension = buf.readIdentifier();
            byte phase = buf.readByte();
            int ticksLeft = buf.readVarInt();
            int participants = buf.readVarInt();
            boolean located = buf.readBoolean();
            // With no position on the wire the row gets BlockPos.ZERO, so callers must check
            // located rather than the position.
            BlockPos location = located ? buf.readBlockPos() : BlockPos.ZERO;
            boolean votingOpen = buf.readBoolean();
            int yes = buf.readVarInt();
            int no = buf.readVarInt();
            int needed = buf.readVarInt();
            byte myVote = buf.readByte();
            byte voteBlock = buf.readByte();
            return new EventRow(key, severity, title, definitionTodo, todo, whatToDo, dimension, phase, ticksLeft,
                    participants, located, location, votingOpen, yes, no, needed, myVote, voteBlock);
        }
    }

    /** Row for a past event. */
    public record HistoryRow(
            String typePath,
            String titleKey,
            Identifier dimension,
            byte terminal,
            byte outcome,
            long ageSeconds,
            int participants
    ) {
        static void write(FriendlyByteBuf buf, HistoryRow r) {
            buf.writeUtf(r.typePath, MAX_STRING);
            buf.writeUtf(r.titleKey, MAX_STRING);
            buf.writeIdentifier(r.dimension);
            buf.writeByte(r.terminal);
            buf.writeByte(r.outcome);
            buf.writeVarLong(Math.max(0, r.ageSeconds));
            buf.writeVarInt(Math.max(0, r.participants));
        }

        /**
         * The reads sit directly in the constructor call; Java evaluates arguments left to right,
         * so the wire order must match the record's component order.
         */
        static HistoryRow read(FriendlyByteBuf buf) {
            return new HistoryRow(
                    buf.readUtf(MAX_STRING), buf.readUtf(MAX_STRING), buf.readIdentifier(),
                    buf.readByte(), buf.readByte(), buf.readVarLong(), buf.readVarInt());
        }
    }

    /** Ledger row. */
    public record LedgerRow(String titleKey, int items, long credits, long xp, long ageSeconds) {
        /**
         * Items use a varint while credits, xp and age use varlongs; read must use the same widths
         * in the same order, or every later field shifts.
         */
        static void write(FriendlyByteBuf buf, LedgerRow r) {
            buf.writeUtf(r.titleKey, MAX_STRING);
            buf.writeVarInt(Math.max(0, r.items));
            buf.writeVarLong(Math.max(0, r.credits));
            buf.writeVarLong(Math.max(0, r.xp));
            buf.writeVarLong(Math.max(0, r.ageSeconds));
        }

        static LedgerRow read(FriendlyByteBuf buf) {
            return new LedgerRow(
                    buf.readUtf(MAX_STRING), buf.readVarInt(), buf.readVarLong(),
                    buf.readVarLong(), buf.readVarLong());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Messages
    // ---------------------------------------------------------------------------------------

    /** Menu state for the console screen. */
    public record ConsoleSnapshot(
            List<EventRow> live,
            List<EventRow> soon,
            List<HistoryRow> past,
            boolean operator,
            byte consent,
            boolean singlePlayer,
            int waitingItems,
            long waitingXp,
            boolean roomInInventory,
            boolean alreadyClaimed,
            boolean ledgerEnabled,
            boolean optedOut,
            int ledgerDays,
            int crateDays,
            List<LedgerRow> ledger,
            boolean ok,
            String messageKey,
            String messageArg
    ) implements CustomPacketPayload {

        public static final Type<ConsoleSnapshot> TYPE = ConsolePayloads.typeOf("console_snapshot");
        public static final StreamCodec<FriendlyByteBuf, ConsoleSnapshot> STREAM_CODEC =
                StreamCodec.of((buf, s) -> ConsoleSnapshot.write(buf, s), ConsoleSnapshot::read);

        /**
         * Copies each list into an unmodifiable one, including the ArrayLists that readList
         * returns, so a snapshot cannot change after it is built; List.copyOf also throws on a
         * null list or null element.
         */
        public ConsoleSnapshot {
            live = List.copyOf(live);
            soon = List.copyOf(soon);
            past = List.copyOf(past);
            ledger = List.copyOf(ledger);
        }

        /**
         * The three lists go first, each truncated to its cap, then the flags and counters, then
         * the ledger, then the result message; read mirrors this field for field.
         */
        private static void write(FriendlyByteBuf buf, ConsoleSnapshot s) {
            writeList(buf, s.live, MAX_ROWS, EventRow::write);
            writeList(buf, s.soon, MAX_ROWS, EventRow::write);
            writeList(buf, s.past, MAX_HISTORY, HistoryRow::write);
            buf.writeBoolean(s.operator);
            buf.writeByte(s.consent);
            buf.writeBoolean(s.singlePlayer);
            // Waiting items and xp, and the ledger and crate day counts, are clamped at zero, so a
            // negative value decodes as 0.
            buf.writeVarInt(Math.max(0, s.waitingItems));
            buf.writeVarLong(Math.max(0, s.waitingXp));
            buf.writeBoolean(s.roomInInventory);
            buf.writeBoolean(s.alreadyClaimed);
            buf.writeBoolean(s.ledgerEnabled);
            buf.writeBoolean(s.optedOut);
            buf.writeVarInt(Math.max(0, s.ledgerDays));
            buf.writeVarInt(Math.max(0, s.crateDays));
            writeList(buf, s.ledger, MAX_LEDGER, LedgerRow::write);
            buf.writeBoolean(s.ok);
            // Both message strings are written unconditionally, so they must be non-null and at
            // most MAX_STRING long.
            buf.writeUtf(s.messageKey, MAX_STRING);
            buf.writeUtf(s.messageArg, MAX_STRING);
        }

        private static ConsoleSnapshot read(FriendlyByteBuf buf) {
            List<EventRow> live = readList(buf, MAX_ROWS, EventRow::read);
            List<EventRow> soon = readList(buf, MAX_ROWS, EventRow::read);
            List<HistoryRow> past = readList(buf, MAX_HISTORY, HistoryRow::read);
            boolean operator = buf.readBoolean();
            byte consent = buf.readByte();
            boolean single = buf.readBoolean();
            int waitingItems = buf.readVarInt();
            long waitingXp = buf.readVarLong();
            boolean room = buf.readBoolean();
            boolean claimed = buf.readBoolean();
            boolean ledgerEnabled = buf.readBoolean();
            boolean optedOut = buf.readBoolean();
            int ledgerDays = buf.readVarInt();
            int crateDays = buf.readVarInt();
            List<LedgerRow> ledger = readList(buf, MAX_LEDGER, LedgerRow::read);
            // ok, messageKey and messageArg are read inside the argument list; left-to-right
            // evaluation keeps them in the order write produced them.
            return new ConsoleSnapshot(live, soon, past, operator, consent, single, waitingItems, waitingXp,
                    room, claimed, ledgerEnabled, optedOut, ledgerDays, crateDays, ledger,
                    buf.readBoolean(), buf.readUtf(MAX_STRING), buf.readUtf(MAX_STRING));
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The live HUD's slice of one event. */
    public record HudEntry(
            int key,
            byte severity,
            String titleKey,
            String definitionTodoKey,
            String todoKey,
            Identifier dimension,
            byte phase,
            int ticksLeft,
            int phaseAge,
            boolean votingOpen,
            int yes,
            int no,
            int progressDone,
            int progressTotal,
            int remaining,
            String objective,
            boolean marker,
            BlockPos markerPos
    ) {
        /**
         * Follows the same layout rules as EventRow, with phaseAge, progress counts, an objective
         * string and an optional marker position in place of the location.
         */
        static void write(FriendlyByteBuf buf, HudEntry e) {
            buf.writeInt(e.key);
            buf.writeByte(e.severity);
            buf.writeUtf(e.titleKey, MAX_STRING);
            buf.writeUtf(e.definitionTodoKey, MAX_STRING);
            buf.writeUtf(e.todoKey, MAX_STRING);
            buf.writeIdentifier(e.dimension);
            buf.writeByte(e.phase);
            // ticksLeft and phaseAge are clamped at zero like EventRow's counts.
            buf.writeVarInt(Math.max(0, e.ticksLeft));
            buf.writeVarInt(Math.max(0, e.phaseAge));
            buf.writeBoolean(e.votingOpen);
            buf.writeVarInt(Math.max(0, e.yes));
            buf.writeVarInt(Math.max(0, e.no));
            buf.writeVarInt(Math.max(0, e.progressDone));
            buf.writeVarInt(Math.max(0, e.progressTotal));
            // remaining uses -1 as a sentinel, so it is clamped to at least -1 and shifted up by
            // one to stay non-negative on the wire: 4 goes out as 5, while -1 and -7 both go out
            // as 0.
            buf.writeVarInt(Math.max(-1, e.remaining) + 1);
            buf.writeUtf(e.objective, MAX_STRING);
            buf.writeBoolean(e.marker);
            // Like EventRow's location, markerPos is written only when marker is set.
            if (e.marker) {
                buf.writeBlockPos(e.markerPos);
            }
        }

        static HudEntry read(FriendlyByteBuf buf) {
            int key = buf.readInt();
            byte severity = buf.readByte();
            String title = buf.readUtf(MAX_STRING);
            String definitionTodo = buf.readUtf(MAX_STRING);
            String todo = buf.readUtf(MAX_STRING);
            Identifier dimension = buf.readIdentifier();
            byte phase = buf.readByte();
            int ticksLeft = buf.readVarInt();
            int phaseAge = buf.readVarInt();
            boolean votingOpen = buf.readBoolean();
            int yes = buf.readVarInt();
            int no = buf.readVarInt();
            int done = buf.readVarInt();
            int total = buf.readVarInt();
            // Undoes the shift: a wire 0 becomes -1 and a wire 5 becomes 4.
            int remaining = buf.readVarInt() - 1;
            String objective = buf.readUtf(MAX_STRING);
            boolean marker = buf.readBoolean();
            // An absent marker reads back as BlockPos.ZERO, so check marker before using the
            // position.
            BlockPos pos = marker ? buf.readBlockPos() : BlockPos.ZERO;
            return new HudEntry(key, severity, title, definitionTodo, todo, dimension, phase, ticksLeft,
                    phaseAge, votingOpen, yes, no, done, total, remaining, objective, marker, pos);
        }
    }

    /** Live HUD state: at most {@link #MAX_HUD} entries on the wire. */
    public record HudState(List<HudEntry> entries) implements CustomPacketPayload {
        public static final Type<HudState> TYPE = ConsolePayloads.typeOf("hud_state");
        /**
         * Encoding keeps only the first MAX_HUD entries, while decoding rejects a count above 3
         * instead of truncating.
         */
        public static final StreamCodec<FriendlyByteBuf, HudState> STREAM_CODEC = StreamCodec.of(
                (buf, s) -> writeList(buf, s.entries, MAX_HUD, HudEntry::write),
                buf -> new HudState(readList(buf, MAX_HUD, HudEntry::read)));

        /**
         * Shared instance with no entries, for any point that needs a HUD payload with nothing to
         * show.
         */
        public static final HudState EMPTY = new HudState(List.of());

        /**
         * Copies entries so neither the decoded ArrayList nor a caller's list can change the
         * payload afterwards.
         */
        public HudState {
            entries = List.copyOf(entries);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Intents
    // ---------------------------------------------------------------------------------------

    /** Vote on the event row with the given {@code key}. */
    public record ConsoleVote(int key, boolean yes) implements CustomPacketPayload {
        public static final Type<ConsoleVote> TYPE = ConsolePayloads.typeOf("console_vote");
        /**
         * key is a fixed-width int and yes a single boolean, in that order.
         */
        public static final StreamCodec<FriendlyByteBuf, ConsoleVote> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeInt(p.key);
                    buf.writeBoolean(p.yes);
                },
                buf -> new ConsoleVote(buf.readInt(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ConsoleClaim() implements CustomPacketPayload {
        /**
         * The record has no fields, so one shared instance serves every message.
         */
        public static final ConsoleClaim INSTANCE = new ConsoleClaim();
        public static final Type<ConsoleClaim> TYPE = ConsolePayloads.typeOf("console_claim");
        /**
         * unit writes no bytes and decoding always returns INSTANCE; the payload carries meaning
         * only through its TYPE.
         */
        public static final StreamCodec<FriendlyByteBuf, ConsoleClaim> STREAM_CODEC =
                StreamCodec.unit(INSTANCE);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ConsolePrivacy(byte action) implements CustomPacketPayload {
        public static final Type<ConsolePrivacy> TYPE = ConsolePayloads.typeOf("console_privacy");
        /**
         * The action byte passes through unchanged and this codec does not range-check it;
         * PrivacyAction.fromWire in ConsoleIntents returns empty for values outside 0 to 2.
         */
        public static final StreamCodec<FriendlyByteBuf, ConsolePrivacy> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeByte(p.action),
                buf -> new ConsolePrivacy(buf.readByte()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Cancel request for the event row with the given {@code key}. */
    public record ConsoleCancel(int key) implements CustomPacketPayload {
        public static final Type<ConsoleCancel> TYPE = ConsolePayloads.typeOf("console_cancel");
        /**
         * The key is a fixed-width int, the same encoding EventRow uses for its key.
         */
        public static final StreamCodec<FriendlyByteBuf, ConsoleCancel> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> buf.writeInt(p.key),
                buf -> new ConsoleCancel(buf.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ConsoleRefresh() implements CustomPacketPayload {
        public static final ConsoleRefresh INSTANCE = new ConsoleRefresh();
        public static final Type<ConsoleRefresh> TYPE = ConsolePayloads.typeOf("console_refresh");
        /**
         * Like ConsoleClaim it has an empty body, and only the TYPE identifies the request.
         */
        public static final StreamCodec<FriendlyByteBuf, ConsoleRefresh> STREAM_CODEC =
                StreamCodec.unit(INSTANCE);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Bounded list helpers
    // ---------------------------------------------------------------------------------------

    static <T> void writeList(FriendlyByteBuf buf, List<T> list, int max, BiConsumer<FriendlyByteBuf, T> writer) {
        // Silently truncates to the first max elements: a list of 25 history rows with max 20
        // writes a count of 20 and rows 0 to 19, and the rest are never sent.
        int n = Math.min(max, list.size());
        // The count is written before the elements, so readList can check it before reading any of
        // them.
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            writer.accept(buf, list.get(i));
        }
    }

    static <T> List<T> readList(FriendlyByteBuf buf, int max, Function<FriendlyByteBuf, T> reader) {
        int n = buf.readVarInt();
        // readVarInt can yield a negative number from malformed input, so both bounds are checked;
        // the exception aborts decoding of the whole payload.
        if (n < 0 || n > max) {
            throw new IllegalArgumentException("list of " + n + " exceeds " + max);
        }
        // Because the count is checked first, the initial capacity never exceeds max.
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(reader.apply(buf));
        }
        return out;
    }
}
