package za.co.weldedor.neroevents.event;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * A validated event definition: the flat file's shared envelope, with the payload body kept as the
 * raw JSON it was parsed from until validation resolves its payload type and attaches the decoded
 * {@link PayloadConfig} through {@link #withPayload}.
 */
public record EventDefinition(
        Identifier id,
        Identifier type,
        EventCategory category,
        Severity severity,
        Display display,
        int weight,
        long cooldownTicks,
        int announceTicks,
        int durationTicks,
        boolean enabled,
        boolean destructive,
        boolean consentExempt,
        boolean calmExempt,
        boolean locationPublic,
        EventConditions conditions,
        EventBounds bounds,
        RewardSpec rewards,
        JsonElement payloadJson,
        @Nullable PayloadType<?, ?> payloadType,
        @Nullable PayloadConfig payloadConfig,
        List<String> loadWarnings) {

    /**
     * At the standard 20 ticks per second, 72,000 ticks is one hour, 6,000 is five minutes and
     * 12,000 is ten minutes. The cooldown value also serves as the upper bound for announce_ticks
     * in EventDefinitions.normalise.
     */
    public static final long DEFAULT_COOLDOWN_TICKS = 72_000L;
    public static final int DEFAULT_ANNOUNCE_TICKS = 6_000;
    public static final int DEFAULT_DURATION_TICKS = 12_000;

    /** Every top-level key the envelope accepts. */
    public static final Set<String> KEYS = Set.of(
            "type", "category", "severity", "display", "weight",
            "cooldown_ticks", "announce_ticks", "duration_ticks",
            "enabled", "destructive", "consent_exempt", "calm_exempt", "location_public",
            "conditions", "bounds", "payload", "rewards");

    /** Keeps a payload body raw until its payload type decodes it. */
    static final Codec<JsonElement> JSON = Codec.PASSTHROUGH.xmap(
            dynamic -> dynamic.convert(JsonOps.INSTANCE).getValue(),
            json -> new Dynamic<>(JsonOps.INSTANCE, json));

    /** Substituted when {@code rewards} is absent. */
    private static final RewardSpec.Raw NO_REWARDS = new RewardSpec.Raw(
            0, "contribution", 0.05D, List.of(), List.of(), false, true);

    /** Reads the envelope as the file spells it; defaults fill in absent optional fields. */
    public static final Codec<Raw> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Identifier.CODEC.fieldOf("type").forGetter(Raw::type),
            Codec.STRING.fieldOf("category").forGetter(Raw::category),
            DefinitionFields.optional(Codec.STRING, "severity").forGetter(Raw::severity),
            DefinitionFields.optional(Display.CODEC, "display", new Display("", "", "")).forGetter(Raw::display),
            DefinitionFields.optional(Codec.INT, "weight").forGetter(Raw::weight),
            DefinitionFields.optional(Codec.LONG, "cooldown_ticks", DEFAULT_COOLDOWN_TICKS).forGetter(Raw::cooldownTicks),
            DefinitionFields.optional(Codec.INT, "announce_ticks", DEFAULT_ANNOUNCE_TICKS).forGetter(Raw::announceTicks),
            DefinitionFields.optional(Codec.INT, "duration_ticks", DEFAULT_DURATION_TICKS).forGetter(Raw::durationTicks),
            Flags.MAP_CODEC.forGetter(Raw::flags),
            DefinitionFields.optional(EventConditions.CODEC, "conditions", EventConditions.DEFAULT).forGetter(Raw::conditions),
            DefinitionFields.optional(EventBounds.CODEC, "bounds", EventBounds.DEFAULT).forGetter(Raw::bounds),
            DefinitionFields.optional(JSON, "payload", new JsonObject()).forGetter(Raw::payload),
            DefinitionFields.optional(RewardSpec.RAW_CODEC, "rewards", NO_REWARDS).forGetter(Raw::rewards)
    ).apply(inst, Raw::new));

    /**
     * Copies the warnings into an immutable list so later changes to the caller's list cannot
     * reach the definition. List.copyOf throws on a null list or a null element.
     */
    public EventDefinition {
        loadWarnings = List.copyOf(loadWarnings);
    }

    /**
     * The envelope as the file spells it. {@code EventDefinitions} range-checks and normalises
     * these values into an {@link EventDefinition}.
     */
    public record Raw(
            Identifier type,
            String category,
            Optional<String> severity,
            Display display,
            Optional<Integer> weight,
            long cooldownTicks,
            int announceTicks,
            int durationTicks,
            Flags flags,
            EventConditions conditions,
            EventBounds bounds,
            JsonElement payload,
            RewardSpec.Raw rewards) {}

    /** Player-facing text. */
    public record Display(String title, String whatToDo, String announce) {
        /**
         * EventDefinitions.warnUnknown checks the display section against this set, so it must
         * name the same keys the codec reads.
         */
        public static final Set<String> KEYS = Set.of("title", "what_to_do", "announce");

        /**
         * Every field defaults to "", so a missing title still decodes. EventDefinitions.normalise
         * then drops the definition and names the exact display field.
         */
        public static final Codec<Display> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                DefinitionFields.optional(Codec.STRING, "title", "").forGetter(Display::title),
                DefinitionFields.optional(Codec.STRING, "what_to_do", "").forGetter(Display::whatToDo),
                DefinitionFields.optional(Codec.STRING, "announce", "").forGetter(Display::announce)
        ).apply(inst, Display::new));
    }

    /** The booleans of the envelope, grouped. */
    public record Flags(
            boolean enabled,
            boolean destructive,
            boolean consentExempt,
            boolean calmExempt,
            boolean locationPublic) {

        /**
         * The five booleans are read as top-level keys of the envelope, not from a nested "flags"
         * object. Inlined, they would take the envelope group to 17 fields, and
         * RecordCodecBuilder's group accepts at most 16.
         */
        static final MapCodec<Flags> MAP_CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
                DefinitionFields.optional(Codec.BOOL, "enabled", true).forGetter(Flags::enabled),
                DefinitionFields.optional(Codec.BOOL, "destructive", false).forGetter(Flags::destructive),
                DefinitionFields.optional(Codec.BOOL, "consent_exempt", false).forGetter(Flags::consentExempt),
                DefinitionFields.optional(Codec.BOOL, "calm_exempt", false).forGetter(Flags::calmExempt),
                DefinitionFields.optional(Codec.BOOL, "location_public", false).forGetter(Flags::locationPublic)
        ).apply(inst, Flags::new));
    }

    /** A copy carrying a resolved payload type and its decoded body. */
    public EventDefinition withPayload(PayloadType<?, ?> type, PayloadConfig config, List<String> warnings) {
        // The parameter type shadows the record component. this.type is the envelope's identifier
        // and type is the resolved payload type, so swapping them would corrupt the copy.
        return new EventDefinition(id, this.type, category, severity, display, weight, cooldownTicks,
                announceTicks, durationTicks, enabled, destructive, consentExempt, calmExempt,
                locationPublic, conditions, bounds, rewards, payloadJson, type, config, warnings);
    }

    /** A copy with replaced rewards, used when unregistered item lines are pruned. */
    public EventDefinition withRewards(RewardSpec rewards) {
        // Carries over the payload type, config and load warnings unchanged, so calling this after
        // withPayload keeps the resolved payload.
        return new EventDefinition(id, type, category, severity, display, weight, cooldownTicks,
                announceTicks, durationTicks, enabled, destructive, consentExempt, calmExempt,
                locationPublic, conditions, bounds, rewards, payloadJson, payloadType, payloadConfig,
                loadWarnings);
    }

    /** The resolved payload type; throws if none has been attached yet. */
    @SuppressWarnings("unchecked")
    public PayloadType<PayloadConfig, PayloadState> payload() {
        // Definitions built by parsing alone have no payload type until EventDefinitions.validate
        // attaches one. Calling this before that throws.
        if (payloadType == null) {
            throw new IllegalStateException("Event definition " + id + " has no resolved payload type");
        }
        // The cast is unchecked. Callers see the payload's own config and state types only as the
        // PayloadConfig and PayloadState base types.
        return (PayloadType<PayloadConfig, PayloadState>) payloadType;
    }

    /** Nullable accessor; null until a payload type has been attached. */
    @Nullable
    public PayloadType<?, ?> payloadType() {
        return payloadType;
    }

    @Nullable
    public PayloadConfig payloadConfig() {
        return payloadConfig;
    }
}
