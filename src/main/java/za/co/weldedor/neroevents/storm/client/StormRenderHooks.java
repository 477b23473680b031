package za.co.weldedor.neroevents.storm.client;

import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Adds the storm's environment-attribute layers to a client level. While a storm is
 * shown, its {@link StormLook} grades the environment attributes:
 *
 * <ul>
 *   <li>{@code sky_color} / {@code fog_color} are tinted by
 *       {@link StormLook#tintArgb} / {@link StormLook#tintChannel};</li>
 *   <li>{@code fog_start_distance} is adjusted by {@link StormLook#fogStart};</li>
 *   <li>{@code fog_end_distance}, {@code sky_fog_end_distance} and
 *       {@code cloud_fog_end_distance} are adjusted by {@link StormLook#fogEnd}.</li>
 * </ul>
 *
 * All layers only apply while {@link ClientStormState} has a view for the level's own
 * dimension; otherwise values pass through untouched.
 */
public final class StormRenderHooks {

    /**
     * Set by addLayers and never cleared in this class, so it reports whether the layers were ever
     * added to a client level.
     */
    private static volatile boolean installed;

    private StormRenderHooks() {
    }

    public static boolean installed() {
        return installed;
    }

    /**
     * Adds the per-dimension storm layers to {@code level}'s environment attribute
     * builder.
     */
    public static void addLayers(ClientLevel level, EnvironmentAttributeSystem.Builder builder) {
        installed = true;
        StormClient.reset(); // every fresh level starts clear of any previous storm
        // The dimension is captured once per level. Every layer compares the displayed storm
        // against it, so a storm shown for another dimension leaves this level's values untouched.
        final Identifier dimension = level.dimension().identifier();
        addColour(builder, EnvironmentAttributes.SKY_COLOR, dimension);
        addColour(builder, EnvironmentAttributes.FOG_COLOR, dimension);
        // Near fog edge.
        builder.addTimeBasedLayer(EnvironmentAttributes.FOG_START_DISTANCE, (value, tick) -> {
            // A null value stays null rather than being graded.
            if (value == null) {
                return null;
            }
            final Optional<ClientStormState.View> view = ClientStormState.view(dimension);
            if (view.isEmpty()) {
                return value; // not this dimension: pass through untouched
            }
            return StormLook.fogStart(value, view.get().variant(), view.get().strength());
        });
        // Far fog edge, for the terrain, sky and cloud fogs alike.
        addFogEnd(builder, EnvironmentAttributes.FOG_END_DISTANCE, dimension);
        addFogEnd(builder, EnvironmentAttributes.SKY_FOG_END_DISTANCE, dimension);
        addFogEnd(builder, EnvironmentAttributes.CLOUD_FOG_END_DISTANCE, dimension);
    }

    /**
     * Adds one far-edge fog layer: graded by this dimension's storm, passed through
     * unchanged when there is none.
     */
    private static void addFogEnd(EnvironmentAttributeSystem.Builder builder, EnvironmentAttribute<Float> attribute, Identifier dimension) {
        builder.addTimeBasedLayer(attribute, (value, tick) -> {
            if (value == null) {
                return null;
            }
            final Optional<ClientStormState.View> view = ClientStormState.view(dimension);
            if (view.isEmpty()) {
                return value;
            }
            return StormLook.fogEnd(value, view.get().variant(), view.get().strength());
        });
    }

    // Colour values arrive either as packed Integers or as vectors; tint() handles both
    // and passes anything else (including null) through untouched.
    private static void addColour(EnvironmentAttributeSystem.Builder builder, EnvironmentAttribute<?> attribute, Identifier dimension) {
        @SuppressWarnings("unchecked")
        final EnvironmentAttribute<Object> raw = (EnvironmentAttribute<Object>) attribute;
        // The unchecked cast lets one layer serve colour attributes of any value type. tint()
        // decides per value what it can grade.
        final EnvironmentAttributeLayer.TimeBased<Object> layer = (value, tick) -> tint(dimension, value);
        builder.addTimeBasedLayer(raw, layer);
    }

    /**
     * Grades {@code value} toward the currently-displayed storm, but only while that storm
     * belongs to {@code dimension}.
     */
    static Object tint(Identifier dimension, Object value) {
        // The view is looked up on each evaluation rather than cached, so a storm starting or
        // ending takes effect on the next evaluation.
        final Optional<ClientStormState.View> view = ClientStormState.view(dimension);
        if (view.isEmpty() || value == null) {
            return value;
        }
        final float strength = view.get().strength();
        if (value instanceof Integer argb) {
            return StormLook.tintArgb(argb, view.get().variant(), strength);
        }
        if (value instanceof Vector3fc colour) {
            // The second argument is the channel's bit offset in a packed ARGB colour (red 16,
            // green 8, blue 0). Vector channels therefore use the same offsets as a packed Integer
            // colour.
            return new Vector3f(
                    StormLook.tintChannel(colour.x(), 16, view.get().variant(), strength),
                    StormLook.tintChannel(colour.y(), 8, view.get().variant(), strength),
                    StormLook.tintChannel(colour.z(), 0, view.get().variant(), strength));
        }
        return value;
    }
}
