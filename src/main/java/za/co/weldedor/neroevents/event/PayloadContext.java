package za.co.weldedor.neroevents.event;

import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroevents.event.world.WorldView;
import za.co.weldedor.neroevents.protect.Footprint;
import za.co.weldedor.neroevents.protect.ProtectionEvaluation;

/**
 * What a payload is handed on every callback: its instance, the world read model, one protection
 * evaluation, the engine clock, the instance's seeded random source and its contribution ledger.
 * {@link #progress} and {@link #note} are the two side channels back to the engine.
 */
public interface PayloadContext {

    EventInstance instance();

    WorldView world();

    Identifier dimension();

    @Nullable BlockPos anchor();

    /** The instance's allocated footprint. */
    Footprint bounds();

    /** Engine time in ticks. */
    long now();

    RandomGenerator random();

    ProtectionEvaluation protection();

    ContributionTable contributions();

    /** Reports progress; the engine coalesces it into PROGRESS signals. */
    void progress(int current, int target);

    /** Queues a chat note; the engine spaces notes {@link EventEngine#NOTE_GAP_TICKS} apart. */
    void note(String key, Object... args);
}
