/*
 * Checks the protection chain and the exclusion zones read from config. The fake sources built by
 * source() add their id to a shared list each time they are asked, so a test sees both the verdict
 * and how far the chain ran. ProtectionEvaluation.mayAffectAll folds the sources' votes into one
 * ProtectionResult. The zone test first parses a config string, then runs one zone source against
 * two cylinder footprints that differ only in where they sit.
 */
package za.co.weldedor.neroevents.protect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** The protection chain: sources vote in order, the first DENY wins, a failing source denies; zones from config. */
class ProtectionChainTest {
    private static final Identifier OVERWORLD = Identifier.withDefaultNamespace("overworld");

    /**
     * A null verdict makes check throw, which is how a failing lookup is tested; a DENY also
     * writes a note, and the result carries that note as its reason.
     */
    private static ProtectionSource source(String id, Verdict verdict, List<String> asked) {
        return new ProtectionSource() {
            @Override public String id() {
                return id;
            }

            @Override public Verdict check(ProtectionEvaluation ctx, Footprint footprint) {
                asked.add(id);
                if (verdict == null) throw new IllegalStateException("lookup failed");
                if (verdict == Verdict.DENY) ctx.note(id + " says no");
                return verdict;
            }
        };
    }

    @Test
    void theFirstDenyWinsAndAFailingSourceDenies() {
        List<String> asked = new ArrayList<>();
        Footprint box = Footprint.cylinder(OVERWORLD, new BlockPos(0, 64, 0), 8, -64, 319);
        // Source b denies, so the result names b and its note; c is never asked, which the asked
        // list shows as just a then b.
        ProtectionResult result = new ProtectionEvaluation(null, List.of(source("a", Verdict.ABSTAIN, asked),
                source("b", Verdict.DENY, asked), source("c", Verdict.DENY, asked))).mayAffectAll(box);
        assertEquals(new ProtectionResult(false, "b", "b says no"), result);
        assertEquals(List.of("a", "b"), asked);

        // A source whose check throws must leave the result disallowed, while a lone ABSTAIN
        // leaves it allowed.
        assertFalse(new ProtectionEvaluation(null, List.of(source("x", null, asked))).mayAffectAll(box).allowed());
        assertTrue(new ProtectionEvaluation(null, List.of(source("a", Verdict.ABSTAIN, asked))).mayAffectAll(box).allowed());
    }

    @Test
    void configZonesDenyFootprintsThatReachInAndSkipBadEntries() {
        List<String> problems = new ArrayList<>();
        List<ExclusionZones.ExclusionZone> zones = ExclusionZones.parse(
                "base@minecraft:overworld:100,100,-100,-100; broken ;far@minecraft:the_end:0,0,x,5", problems);
        assertEquals(List.of(new ExclusionZones.ExclusionZone("base", OVERWORLD, -100, -100, 100, 100)), zones);
        assertEquals(2, problems.size(), problems.toString());

        // The first footprint's centre (110, 110) is about 14.1 blocks from the zone corner (100,
        // 100), more than its radius of 12, even though its box reaches 98, 98.
        ExclusionZones source = new ExclusionZones(() -> "base@minecraft:overworld:-100,-100,100,100", List::of);
        // A cylinder reaching the zone's corner only with its bounding box stays out.
        assertTrue(new ProtectionEvaluation(null, List.of(source))
                .mayAffectAll(Footprint.cylinder(OVERWORLD, new BlockPos(110, 64, 110), 12, -64, 319)).allowed());
        // A centre at x 110 with radius 12 reaches x 98, past the zone edge at 100, so the zone
        // named base denies.
        assertEquals(new ProtectionResult(false, "exclusion_zone", "base"), new ProtectionEvaluation(null, List.of(source))
                .mayAffectAll(Footprint.cylinder(OVERWORLD, new BlockPos(110, 64, 0), 12, -64, 319)));
    }
}
