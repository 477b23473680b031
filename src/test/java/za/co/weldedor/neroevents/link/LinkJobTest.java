/*
 * Runs the host's link console end to end against one booted client world shared by both tests.
 * The first test waits for the scheduler to put an event into VOTING and records its id in a
 * static field. It then votes, sets reminders, plays the drop to DONE and checks the pushes
 * gathered from the tick output. The second test reuses that id, the host and the second player to
 * check refusals, replays, the rate limit and privacy. @Order keeps them in that sequence.
 */
package za.co.weldedor.neroevents.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraftforge.fml.loading.HostBoot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import za.co.weldedor.neroevents.Hosts;
import za.co.weldedor.neroevents.event.EventEngine;
import za.co.weldedor.neroevents.event.EventInstance;
import za.co.weldedor.neroevents.event.EventPhase;

/**
 * The host's link console against the registered module, on the client start with a friend joined and
 * consent voting on (only the supply drop rolls): sections, vote, remind, claim, replays, the rate limit,
 * and the pushes (reminders, called off, rewarded).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LinkJobTest {
    private static HostBoot host;
    private static String me;
    /**
     * Written by the first test and read by the second; the second test cannot pass on its own.
     */
    private static String dropId;

    @BeforeAll
    static void boot() {
        // Zeroes the calm window, the scheduler jitter and the global cooldown, and sets consent
        // to vote, so a scheduled event opens a vote at a predictable time. The disabled list
        // removes the other built-in events from the scheduler's choices.
        host = Hosts.client(String.join("\n", "calmWindowHours = 0", "singlePlayerPacing = false", "consentMode = \"vote\"",
                "schedulerBaseIntervalTicks = 1200", "schedulerJitterFraction = 0.0", "schedulerGlobalCooldownTicks = 0",
                "eventsDisabled = \"neroevents:core/debris_crash,neroevents:core/meteor_shower,neroevents:creatures/alien_invasion,"
                        + "neroevents:creatures/cinder_tyrant,neroevents:creatures/pirate_raid,neroevents:economy/market_shock,"
                        + "neroevents:factions/faction_war,neroevents:nerospace/dust_storm,neroevents:nerospace/solar_storm\""));
        me = host.player.getUUID().toString();
        // A second player online; Alex votes in the first test and is the one rate-limited in the
        // second.
        Hosts.run(host, "join Alex");
    }

    /**
     * Builds a snapshot command for the named player and section and returns whatever the host
     * printed.
     */
    private static String link(String who, String section) {
        return Hosts.run(host, "/weldedor link snapshot " + who + " neroevents " + section);
    }

    /**
     * The JSON body is appended to the command as is, so callers must pass complete JSON.
     */
    private static String action(String who, String action, String body) {
        return Hosts.run(host, "/weldedor link action " + who + " neroevents " + action + " " + body);
    }

    /** Ticks until an instance matches and returns it, with what was printed meanwhile in {@code out}. */
    private static EventInstance await(int limit, StringBuilder out, Predicate<EventInstance> wanted) {
        // Checks live events before recent ones, so an instance that has already finished is still
        // found. It ticks one tick at a time and keeps all printed output, which later assertions
        // search for pushes.
        for (int i = 0; i < limit; i++) {
            for (EventInstance e : EventEngine.get(host.server).live()) if (wanted.test(e)) return e;
            for (EventInstance e : EventEngine.get(host.server).recent()) if (wanted.test(e)) return e;
            out.append(Hosts.tick(host, 1));
        }
        // The failure message carries everything printed while waiting.
        throw new AssertionError("not reached in " + limit + " ticks:\n" + out);
    }

    @Test
    @Order(1)
    void sectionsActionsAndPushesFollowTheLiveEvents() {
        StringBuilder out = new StringBuilder();
        // 1500 ticks leaves room past the 1200-tick base interval, since jitter and cooldown are
        // zero.
        EventInstance drop = await(1500, out, e -> e.phase() == EventPhase.VOTING);
        String id = drop.id().toString();
        dropId = id;
        assertTrue(link("Player", "upcoming").contains(id));
        // The response reports this player's reminder count, 1 after the first reminder.
        assertTrue(action("Player", "remind", "{\"instanceId\":\"" + id + "\"}").contains("\"reminders\":1"));
        String vote = action("Player", "vote", "{\"instanceId\":\"" + id + "\",\"choice\":\"yes\",\"requestId\":\"v1\"}");
        assertTrue(vote.contains("\"result\":\"RECORDED\",\"yes\":1,\"no\":0"), vote);
        // The same request id again is answered from memory: the "no" is not cast.
        assertEquals(vote, action("Player", "vote", "{\"instanceId\":\"" + id + "\",\"choice\":\"no\",\"requestId\":\"v1\"}"));
        String mine = link("Player", "me");
        // The player's own section lists both the recorded yes vote and the reminder for this
        // event.
        assertTrue(mine.contains("\"votes\":[{\"instanceId\":\"" + id + "\",\"choice\":\"yes\"}],\"reminders\":[\"" + id + "\"]"), mine);
        // Alex's vote has no requestId, so it is not kept for replay.
        action("Alex", "vote", "{\"instanceId\":\"" + id + "\",\"choice\":\"yes\"}");

        // A reminded event that is called off.
        Hosts.run(host, "/neroevents start neroevents:core/debug_marker minecraft:overworld 700 65 700");
        // A started event shows up as live at once, so five ticks is enough to find it.
        EventInstance marker = await(5, out, e -> e.definition().id().getPath().equals("core/debug_marker"));
        action("Player", "remind", "{\"instanceId\":\"" + marker.id() + "\"}");
        // The cancel command is given only the first eight characters of the instance id.
        out.append(Hosts.run(host, "/neroevents cancel " + marker.id().toString().substring(0, 8)));

        // Identity against the drop found earlier, so another instance reaching ACTIVE does not
        // count.
        await(1300, out, e -> e == drop && e.phase() == EventPhase.ACTIVE);
        assertTrue(link("Player", "active").contains(id));
        // The 400 ticks give the drop time to play out before the player goes to its public
        // anchor.
        out.append(Hosts.tick(host, 400));
        BlockPos anchor = drop.view(0).publicAnchor();
        Hosts.run(host, "tp " + anchor.getX() + " " + anchor.getY() + " " + anchor.getZ());
        // Group 1 captures the pod's coordinates as "x y z", in the form the use command takes.
        Matcher pod = Pattern.compile("sees neroevents:supply_pod at (-?\\d+ -?\\d+ -?\\d+)").matcher(Hosts.run(host, "look"));
        assertTrue(pod.find());
        Hosts.run(host, "use " + pod.group(1));
        Hosts.run(host, "take");
        await(800, out, e -> e == drop && e.phase() == EventPhase.DONE);
        // Each push must have gone to this player's UUID on the events channel.
        // REMINDER_CALLED_OFF comes from cancelling the reminded marker, and the others come from
        // the drop.
        for (String push : new String[] {"REMINDER_SOON", "REMINDER_STARTED", "REMINDER_CALLED_OFF", "REWARDED"}) {
            assertTrue(out.toString().contains("[link] neroevents/events -> " + me + " {\"type\":\"" + push + "\""), push + "\n" + out);
        }
        assertTrue(link("Player", "history").contains("\"instanceId\":\"" + id + "\""));
        assertTrue(link("Player", "schedule").contains("Supply Drop on the Overworld succeeded"));
        assertTrue(action("Player", "claim_rewards", "{}").contains("\"ok\":true"));
        String wiki = link("Player", "wiki");
        assertTrue(wiki.contains("{\"slug\":\"events\",\"title\":\"Server events\"}"), wiki);
        assertTrue(link("Player", "wiki page=events").contains("\"found\":true,\"title\":\"Server events\",\"markdown\":\"# Server events"));
    }

    @Test
    @Order(2)
    void refusalsReplaysAndTheRateLimit() {
        // A replay is answered before the limiter: the seventh claim in a minute is refused, the replay is not.
        String first = action("Alex", "claim_rewards", "{\"requestId\":\"c1\"}");
        for (int i = 0; i < 5; i++) assertTrue(action("Alex", "claim_rewards", "{}").contains("\"ok\":true"));
        assertTrue(action("Alex", "claim_rewards", "{}").contains("rate limited, retry in"));
        assertEquals(first, action("Alex", "claim_rewards", "{\"requestId\":\"c1\"}"));

        // Deliberately left open so each call can add its own fields and closing brace.
        String over = "{\"instanceId\":\"" + dropId + "\"";
        assertTrue(action("Player", "remind", over + "}").contains("has not started yet"));
        // The same remind with enabled false, which turns a reminder off, is accepted.
        assertTrue(action("Player", "remind", over + ",\"enabled\":false}").contains("\"ok\":true"));
        Hosts.run(host, "/neroevents start neroevents:core/debug_marker minecraft:overworld 700 65 700");
        // Assumes the marker just started is the first live event.
        String marker = EventEngine.get(host.server).live().get(0).id().toString();
        Hosts.run(host, "/neroevents cancel " + marker.substring(0, 8));
        assertTrue(action("Player", "vote", "{\"instanceId\":\"" + marker + "\",\"choice\":\"yes\"}").contains("was called off"));
        // Lower-case yes was accepted earlier; the capitalised form is rejected.
        assertTrue(action("Player", "vote", over + ",\"choice\":\"Yes\"}").contains("choice must be"));

        // A limit of 0 is answered with a limit of 1.
        assertTrue(link("Player", "history limit=0").contains("\"limit\":1,"));
        // A page name that climbs out with ../ is reported as not found.
        assertTrue(link("Player", "wiki page=../events").contains("\"found\":false"));
        assertTrue(link("Player", "me").contains("\"credits\":100"));
        Hosts.run(host, "/neroevents privacy optout");
        String mine = link("Player", "me");
        // After opting out, the player's own section reports the opt-out and the retention days,
        // with no rows.
        assertTrue(mine.contains("\"optedOut\":true,\"retentionDays\":7,\"rows\":[]"), mine);
    }
}
