package za.co.weldedor.neroevents.link;

import za.co.weldedor.neroevents.config.NeroEventsConfig;

/**
 * The tunable settings this module reads, gathered into one value so a handler works from a consistent
 * snapshot rather than reading the config as it changes mid-request.
 */
public record EventsLinkSettings(
        boolean pushEnabled,
        boolean pushResolved,
        boolean voteEnabled,
        boolean claimEnabled,
        boolean remindEnabled,
        int remindLeadTicks,
        int maxReminders,
        int historyDefaultLimit) {

    /** The default settings. */
    public static EventsLinkSettings defaults() {
        // 2400 ticks is two minutes at twenty ticks a second; the per-player limit defaults to the
        // hard cap, the most set() allows anyway.
        return new EventsLinkSettings(
                true, true, true, true, true, 2400, EventsLinkReminders.HARD_CAP, 50);
    }

    /**
     * Every config value is read once, here; later config changes reach only settings built
     * afterwards.
     */
    public static EventsLinkSettings fromConfig() {
        return new EventsLinkSettings(
                NeroEventsConfig.isPushNotificationsEnabled(),
                NeroEventsConfig.LINK_PUSH_RESOLVED_TO_CONTRIBUTORS.get(),
                NeroEventsConfig.LINK_ACTION_VOTE_ENABLED.get(),
                NeroEventsConfig.LINK_ACTION_CLAIM_ENABLED.get(),
                NeroEventsConfig.LINK_ACTION_REMIND_ENABLED.get(),
                NeroEventsConfig.LINK_REMIND_LEAD_TICKS.get(),
                NeroEventsConfig.LINK_MAX_REMINDERS_PER_PLAYER.get(),
                NeroEventsConfig.LINK_HISTORY_DEFAULT_LIMIT.get());
    }
}
