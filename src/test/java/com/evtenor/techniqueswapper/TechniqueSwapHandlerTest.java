/*
 * Drives the Technique Swapper mod end to end through one console that is started once for the
 * whole class. Tests feed it lines that join, kill, respawn and tick players and run their chat
 * commands, then check the text the server wrote and the Cursed Fate variables on each player. All
 * tests share that server, its tick count and its gamerules, so a test that changes a gamerule
 * sets it back. Output goes to one buffer that run drains after every batch, so an assertion sees
 * only what its own lines, and any events posted since the previous call, produced. Timing tests
 * first align to the 20-tick sweep so that a deadline can be reached before a sweep clears it.
 */
package com.evtenor.techniqueswapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.Console;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

/**
 * Runs the mod as the stand-in console does: one server and one event bus for the JVM, the mod
 * loaded from mods.toml, and console lines acting as the players. Each test has its own players.
 */
class TechniqueSwapHandlerTest {
    /**
     * Shared by every test; run empties it after each batch, so it holds no output from an earlier
     * call.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    /**
     * Set during class initialisation; if start fails, the wrapped IllegalStateException makes
     * class loading fail, so every test errors instead of running without a server.
     */
    private static final Console CONSOLE = start();

    private static Console start() {
        try {
            // The PrintStream autoflushes and writes UTF-8, the charset run decodes with.
            return Console.start(TechniqueSwapperMod.class.getName(), new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs console lines and returns what the server wrote since the last call.
     */
    private static String run(String... lines) {
        for (String line : lines) {
            CONSOLE.handle(line);
        }
        // Reads everything written since the last reset, including output from events a test
        // posted straight to the event bus, then clears the buffer for the next call.
        String written = OUTPUT.toString(StandardCharsets.UTF_8);
        OUTPUT.reset();
        return written;
    }

    private static String swap(String killer, String victim) {
        // The whole path in one batch: the victim respawns before the killer previews and
        // confirms, so the swap completes at confirm, and the returned text holds the output of
        // all four lines.
        return run("kill " + killer + " " + victim, "respawn " + victim, killer + " /techswap", killer + " /techswap confirm");
    }

    /**
     * Ticks until the tick count is one past a sweep, so that a swap made now reaches its deadline
     * 19 ticks before the sweep that removes it.
     */
    private static void alignAfterSweep() {
        // Example: at count 45, 45 % 20 is 5 and (21 - 5) % 20 is 16, so 16 ticks lead to 61; at
        // 40 it ticks once to 41; at 41 the outer % 20 turns 20 into 0 and nothing runs.
        run("tick " + (21 - server().m_129921_() % 20) % 20);
    }

    private static MinecraftServer server() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    private static ServerPlayer player(String name) {
        return server().m_6846_().getPlayerByName(name);
    }

    private static PlayerVariables data(String name) {
        PlayerVariables[] found = new PlayerVariables[1];
        // The one-element array lets the lambda hand the value back; if the player lacks the
        // capability, the result stays null and callers fail with a NullPointerException.
        player(name).getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> found[0] = v);
        return found[0];
    }

    private static void assertData(String name, String technique, double level, double xp, double reworkedXp) {
        PlayerVariables variables = data(name);
        // The player's name is the failure message, so a failing comparison says which side of the
        // swap is wrong; the doubles must match exactly.
        assertEquals(technique, variables.Technique, name);
        assertEquals(level, variables.InnateMastery, name);
        assertEquals(xp, variables.InnateMasteryXp, name);
        assertEquals(reworkedXp, variables.InnateXPReworked, name);
    }

    private static void assertHas(String output, String... expected) {
        for (String line : expected) {
            // A substring check, so an expected text may be the start of a longer message; the
            // supplier builds the message with the full output only on failure.
            assertTrue(output.contains(line), () -> "missing '" + line + "' in:\n" + output);
        }
    }

    @Test
    void loadRegistersTheSwapCommandsUnderThreeNamesAndTheGameruleWords() {
        // The gamerule check at the end needs operator permission, so LdA is made an operator
        // first.
        run("join LdA", "op LdA");
        for (String name : new String[] { "techswap", "swaptechnique", "ctswap" }) {
            // With nothing pending, the three forms together must produce both wordings of the
            // no-swap message.
            assertHas(run("LdA /" + name, "LdA /" + name + " confirm", "LdA /" + name + " status"),
                "LdA: [CTSwap] No pending technique swap. Kill a player first",
                "LdA: [CTSwap] No pending technique swap. Kill a player to start");
            assertHas(run("LdA /" + name + " cancel"), "LdA: [CTSwap] No pending technique swap to cancel.");
        }
        // Sets the mode to swap, the same value masteryModeIsForOperatorsAndTakenAtKillTime
        // restores.
        assertHas(run("LdA /gamerule ctswapInnateMastery swap"), "LdA: Gamerule ctswapInnateMastery is now swap.");
    }

    @Test
    void aKillOffersTheSwapAndANewKillReplacesTheOffer() {
        // Join takes a name, an optional technique and an optional mastery level; LimitLess is
        // shown as Limitless in the offer.
        run("join OfA Shrine 3", "join OfB LimitLess 5", "join OfC Vessel");
        assertHas(run("kill OfA OfB"), "OfA: [CTSwap] You killed OfB! Type /techswap or click [SWAP] within 60 seconds"
            + " to trade your Shrine (level 3) for OfB's Limitless (level 5).");
        // A second kill by the same player replaces the first offer instead of adding one.
        run("kill OfA OfC");
        assertHas(run("OfA /techswap status"), "OfA: [CTSwap] Pending swap with OfC.");
    }

    @Test
    void noSwapIsAvailableForTheSameTechniqueOrNone() {
        // IceFormation and ice_formation count as the same technique, and NoC joins with none.
        run("join NoA IceFormation", "join NoB ice_formation", "join NoC");
        assertHas(run("kill NoA NoB"), "NoA: [CTSwap] No technique swap available. You and NoB both have Ice Formation.");
        assertHas(run("kill NoA NoC"), "NoA: [CTSwap] No technique swap available. You have Ice Formation. NoC has no CT.");
        // Neither kill may leave an offer behind.
        assertHas(run("NoA /techswap status"), "NoA: [CTSwap] No pending technique swap.");
    }

    @Test
    void nothingHappensForASelfKillNoKillerAFakePlayerOrAMechamaruVictim() {
        run("join NhA Shrine", "join NhB LimitLess");
        // The fake player first kills NhB and is then itself killed by NhA; both events go
        // straight to the bus.
        FakePlayer fake = new FakePlayer(server().m_129783_(), new GameProfile(UUID.randomUUID(), "NhFake"));
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player("NhB"), new DamageSource(fake)));
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(fake, new DamageSource(player("NhA"))));
        // Set only after the fake-player kill, so that kill is refused on account of its killer
        // alone.
        data("NhB").InMechamaruForm = true;
        // The empty string also covers the two posted events, since run reads everything written
        // since the last call; a dash as killer is a death with no killer.
        assertEquals("", run("kill NhA NhA", "kill - NhB", "kill NhA NhB"));
    }

    @Test
    void previewShowsTheTradeOrWhyNot() {
        run("join PrA Shrine", "join PrB LimitLess", "kill PrA PrB");
        assertHas(run("PrA /techswap"),
            "PrA: [CTSwap] Are you sure? You will lose Shrine and receive Limitless from PrB.",
            "PrA: [CTSwap] Click [CONFIRM]  [CANCEL] or type /techswap confirm within 60 seconds.");
        // With the victim offline, the preview gives the combat-log warning instead of the trade.
        run("leave PrB");
        assertHas(run("PrA /techswap"), "PrA: [CTSwap] Combat-log warning.", "PrA: [CTSwap] Screenshot proof: You had 60s left");

        run("join PrB LimitLess", "PrA /techswap cancel");
        alignAfterSweep();
        // After alignment, the kill's deadline falls 1200 ticks later at a count one past a sweep;
        // tick 1200 lands exactly there, so the offer is past its deadline but not yet swept, and
        // the preview reports it as expired rather than absent.
        run("kill PrA PrB", "tick 1200");
        assertHas(run("PrA /techswap"), "PrA: [CTSwap] Your technique swap expired.");
    }

    @Test
    void confirmSwapsTechniquesAndMastery() {
        // The extra numbers are InnateMastery, InnateMasteryXp and InnateXPReworked, in the order
        // assertData checks them.
        run("join CoA Shrine 3 30 300", "join CoB LimitLess 5 50 500", "kill CoA CoB", "respawn CoB");
        // A confirm with no preview first only shows the preview; the second confirm completes the
        // swap.
        assertHas(run("CoA /techswap confirm"), "CoA: [CTSwap] Are you sure?");
        assertHas(run("CoA /techswap confirm"),
            "CoA: [CTSwap] Technique swap complete. You received Limitless from CoB.",
            "CoB: [CTSwap] Technique swap complete. CoA took Limitless. You received Shrine.");
        // All four values move with the technique, since the gamerule is in swap mode.
        assertData("CoA", "LimitLess", 5, 50, 500);
        assertData("CoB", "Shrine", 3, 30, 300);
    }

    @Test
    void eachCommandFormSwapsAndReadsBack() {
        // FmC has no technique, and FmD's is written in lower case.
        run("join FmA SoulShrine", "join FmB IceFormation", "join FmC", "join FmD limitless");
        assertHas(swap("FmA", "FmB"), "FmA: [CTSwap] Technique swap complete.");
        assertHas(swap("FmC", "FmD"), "FmC: [CTSwap] Technique swap complete.");
        assertEquals("IceFormation", data("FmA").Technique);
        assertEquals("SoulShrine", data("FmB").Technique);
        // FmC receives the technique as LimitLess, not in FmD's lower-case spelling, and FmD,
        // given nothing, ends with None.
        assertEquals("LimitLess", data("FmC").Technique);
        assertEquals("None", data("FmD").Technique);
    }

    @Test
    void aTechniqueChangedSinceTheKillCancelsTheSwap() {
        // ChB changes its own technique between the preview and the confirm, through the
        // cursedfate command with @s as target.
        run("join ChA Shrine", "join ChB LimitLess", "kill ChA ChB", "respawn ChB", "ChA /techswap",
            "ChB /cursedfate SetTechnique Vessel @s");
        assertHas(run("ChA /techswap confirm"),
            "ChA: [CTSwap] Technique swap cancelled. A CT changed before the swap.",
            "ChB: [CTSwap] Technique swap cancelled.");
        // Neither player is swapped: ChA keeps Shrine and ChB keeps the technique it set.
        assertEquals("Shrine", data("ChA").Technique);
        assertEquals("Vessel", data("ChB").Technique);
    }

    @Test
    void aFailedApplyOrMasteryWriteRollsBothPlayersBack() {
        // The built-in literal for WoggieBoggie stores BoogieWoogie, which does not read back as it.
        run("join FaA Shrine 3", "join FaB WoggieBoggie 5", "join FaC Vessel NaN");
        assertHas(swap("FaA", "FaB"),
            "FaA: [CTSwap] Technique swap failed. Original techniques were restored.",
            "FaB: [CTSwap] Technique swap failed. Your technique was restored.");
        // FaA keeps its level 3; its xp values were never set, so they read 0.
        assertData("FaA", "Shrine", 3, 0, 0);
        assertEquals("WoggieBoggie", data("FaB").Technique);

        // Vessel swaps without trouble when mastery is a number, as
        // masteryModeIsForOperatorsAndTakenAtKillTime shows, so this failure comes from FaC's NaN
        // level.
        assertHas(swap("FaA", "FaC"), "FaA: [CTSwap] Technique swap failed.", "FaC: [CTSwap] Technique swap failed.");
        assertData("FaA", "Shrine", 3, 0, 0);
        assertEquals("Vessel", data("FaC").Technique);
    }

    @Test
    void aSwapWaitsForTheVictimToRespawnUntilItsDeadline() {
        run("join QuA Shrine", "join QuB LimitLess", "kill QuA QuB", "QuA /techswap");
        // QuB has not respawned, so the confirm queues the swap and tells both players that it is
        // waiting.
        assertHas(run("QuA /techswap confirm"),
            "QuA: [CTSwap] Technique swap confirmed. Waiting for QuB to respawn.",
            "QuB: [CTSwap] Technique swap pending.");
        assertHas(run("respawn QuB"), "QuA: [CTSwap] Technique swap complete.", "QuB: [CTSwap] Technique swap complete.");
        assertEquals("LimitLess", data("QuA").Technique);

        alignAfterSweep();
        // Kill, preview and confirm run in the same tick; 6000 ticks later the respawn deadline
        // has passed, and the alignment keeps a sweep from clearing it first, so the late respawn
        // reports the timeout and QuA keeps LimitLess.
        run("kill QuA QuB", "QuA /techswap", "QuA /techswap confirm", "tick 6000");
        assertHas(run("respawn QuB"), "QuA: [CTSwap] Respawn timeout.", "QuA: [CTSwap] Screenshot proof:");
        assertEquals("LimitLess", data("QuA").Technique);
    }

    @Test
    void statusReportsThePendingQueuedOrExpiredSwap() {
        run("join StA Shrine", "join StB LimitLess", "kill StA StB");
        assertHas(run("StA /techswap status"),
            "StA: [CTSwap] Pending swap with StB. Give Shrine, receive Limitless. 60 seconds left. Run /techswap.");
        run("StA /techswap", "StA /techswap confirm");
        assertHas(run("StA /techswap status"), "StA: [CTSwap] Technique swap already confirmed. Waiting for StB to respawn.");

        // Cancel clears the queued swap, and StB respawns so that it can be killed again.
        run("StA /techswap cancel", "respawn StB");
        alignAfterSweep();
        run("kill StA StB", "tick 1200");
        assertHas(run("StA /techswap status"), "StA: [CTSwap] Your technique swap expired.");
        // Reporting the expiry once clears it, so the next status finds nothing.
        assertHas(run("StA /techswap status"), "StA: [CTSwap] No pending technique swap.");
    }

    @Test
    void cancelEndsEvenAQueuedSwap() {
        run("join CaA Shrine", "join CaB LimitLess", "kill CaA CaB", "CaA /techswap", "CaA /techswap confirm");
        assertHas(run("CaA /techswap cancel"), "CaA: [CTSwap] Technique swap cancelled. You kept your current technique.");
        // The respawn that would have completed the queued swap now sends CaA nothing.
        assertFalse(run("respawn CaB").contains("CaA:"));
        assertEquals("Shrine", data("CaA").Technique);
    }

    @Test
    void masteryModeIsForOperatorsAndTakenAtKillTime() {
        run("join MaA Shrine 3 30 300", "join MaB LimitLess 5 50 500", "join MaC Vessel 7 70 700");
        // Before op, the gamerule node is hidden from MaA, so the command reads as unknown.
        assertHas(run("MaA /gamerule ctswapInnateMastery keep"), "MaA: Unknown or incomplete command");
        run("op MaA");
        try {
            assertHas(run("MaA /gamerule ctswapInnateMastery keep"), "MaA: Gamerule ctswapInnateMastery is now keep.");
            // The kill records keep mode; a mode changed after it does not apply to this swap.
            run("kill MaA MaB");
            // lose is accepted and reported as off.
            assertHas(run("MaA /gamerule ctswapInnateMastery lose"), "MaA: Gamerule ctswapInnateMastery is now off.");
            run("respawn MaB", "MaA /techswap", "MaA /techswap confirm");
            // Under keep, each player takes the other's technique but keeps its own mastery
            // values.
            assertData("MaA", "LimitLess", 3, 30, 300);
            assertData("MaB", "Shrine", 5, 50, 500);

            swap("MaA", "MaC");
            // This kill happens under off, so the mastery values of both players are zeroed.
            assertData("MaA", "Vessel", 0, 0, 0);
            assertData("MaC", "LimitLess", 0, 0, 0);
        } finally {
            // The server is shared with the other tests, so swap mode is restored even when an
            // assertion fails.
            run("MaA /gamerule ctswapInnateMastery swap");
        }
    }

    @Test
    void aLogoutDropsTheKillersSwapAndWarnsTheVictimsKillersOnce() {
        // LoA and LoC both killed LoB, but only LoC confirmed, so LoC's swap waits for LoB's
        // respawn.
        run("join LoA Shrine", "join LoB LimitLess", "join LoC Vessel", "kill LoA LoB", "kill LoC LoB",
            "LoC /techswap", "LoC /techswap confirm");
        String left = run("leave LoB");
        assertHas(left,
            "LoA: [CTSwap] Combat-log warning. LoB logged out before you could finish your swap.",
            "LoA: [CTSwap] Screenshot proof: You had 60s left to lose Shrine and receive Limitless. [STATUS]",
            "LoC: [CTSwap] Screenshot proof: Your swap was already confirmed and waiting for respawn");
        // The logout also dropped LoC's queued swap.
        assertHas(run("LoC /techswap status"), "LoC: [CTSwap] No pending technique swap.");
        // LoA was already warned, so a second logout by LoB says nothing to it.
        assertFalse(run("join LoB LimitLess", "leave LoB").contains("LoA:"));
        // A death with no killer gives LoA nothing new to confirm, so LoB leaving again still
        // leaves LoA with no swap.
        run("join LoB LimitLess", "kill - LoB", "LoA /techswap", "LoA /techswap confirm", "leave LoB");
        assertHas(run("LoA /techswap status"), "LoA: [CTSwap] No pending technique swap.");

        // Here the killer logs out, and LoC's offer is gone when it rejoins.
        run("join LoB LimitLess", "kill LoC LoB", "leave LoC", "join LoC Vessel");
        assertHas(run("LoC /techswap status"), "LoC: [CTSwap] No pending technique swap.");
    }

    @Test
    void theSweepEndsExpiredSwapsAndPassedRespawnDeadlines() {
        run("join SwA Shrine", "join SwB LimitLess", "join SwC Vessel", "join SwD LimitLess",
            "kill SwA SwB", "kill SwC SwD", "leave SwD");
        // The deadline is 1200 ticks after the kill and a sweep comes every 20 ticks, so 1220
        // ticks include a sweep at or after it, whatever the tick count was.
        String expired = run("tick 1220");
        assertHas(expired, "SwA: [CTSwap] Technique swap expired. You did not use /techswap in time.");
        assertFalse(expired.contains("SwC:"));

        run("kill SwA SwB", "SwA /techswap", "SwA /techswap confirm");
        // Likewise, 6020 ticks cover the 6000-tick respawn deadline plus one sweep interval.
        assertHas(run("tick 6020"), "SwA: [CTSwap] Respawn timeout.");
    }

    @Test
    void effectsPlayAtThePlayerOnSuccessAndFailure() {
        run("join EfA Shrine", "join EfB LimitLess");
        // A preview with nothing pending is the failure case; the particle and sound lines are the
        // console's report of what played at EfA.
        assertHas(run("EfA /techswap"),
            "* particles f_123762_ x10 at 0.0 65.0 0.0",
            "* sound f_12507_ volume 0.55 pitch 0.9 at 0 64 0");
        assertHas(swap("EfA", "EfB"),
            "* particles f_123771_ x36 at 0.0 65.0 0.0",
            "* sound f_12275_ volume 0.75 pitch 1.45 at 0 64 0");
    }
}
