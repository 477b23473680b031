package za.co.weldedor.neroevents.event;

import org.jetbrains.annotations.Nullable;

/** A payload's answer on resuming an ACTIVE instance after a restart: carry on, or cancel with a reason. */
public record ResumeResult(boolean resumed, @Nullable String cancelReason) {
    /**
     * Shared instance; every ok() result is this same object.
     */
    private static final ResumeResult OK = new ResumeResult(true, null);

    public static ResumeResult ok() { return OK; }

    public static ResumeResult refuse(String reason) {
        // A null or blank reason becomes "resume_failed", so a refusal always carries a reason.
        return new ResumeResult(false, reason == null || reason.isBlank() ? "resume_failed" : reason);
    }
}
