/*
 * Turns a player-versus-player kill into a time-limited offer that lets the killer trade cursed
 * techniques with the victim. A death event stores a PendingSwap, keyed by the killer's id, in one
 * concurrent map. The /techswap commands then preview, confirm, report on or cancel that entry,
 * and a confirmed swap either runs at once or is queued until the victim respawns. The logout,
 * respawn and once-per-second tick handlers share the same map to warn the killer, run queued
 * swaps or drop expired entries. Techniques are read and written by running Cursed Fate commands
 * and parsing their captured chat output, while innate mastery is snapshotted from the player
 * capability and then swapped, kept or left alone according to a gamerule. Every write is read
 * back to verify it, and a failed swap is rolled back.
 */
package com.evtenor.techniqueswapper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import cursedfate.network.CursedfateModVariables;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Every event handler and command lambda works on the instance field pendingSwaps, so commands and
 * events see the same swaps only when they go through this one instance.
 */
public class TechniqueSwapHandler {
    /**
     * 20 ticks per second times 60 gives 1200 ticks, which matches the "within 60 seconds" wording
     * in the chat messages.
     */
    private static final long SWAP_WINDOW_TICKS = 20L * 60L;
    /**
     * 20 × 60 × 5 gives 6000 ticks, which matches the "within 5 minutes" respawn timeout message.
     */
    private static final long RESPAWN_WAIT_TICKS = 20L * 60L * 5L;

    /**
     * These are the stored gamerule values. With OFF, mastery is never snapshot-checked or written
     * after a successful swap. With SWAP, the two players trade their snapshots. With KEEP, each
     * player gets their own snapshot written back. The "lose" alias sets OFF.
     */
    private static final int MASTERY_MODE_OFF = 0;
    private static final int MASTERY_MODE_SWAP = 1;
    private static final int MASTERY_MODE_KEEP = 2;

    /**
     * Declares the ctswapInnateMastery integer gamerule in the PLAYER category, built with
     * MASTERY_MODE_SWAP as its initial value. innateMasteryMode folds any other stored number back
     * to SWAP.
     */
    private static final GameRules.Key<GameRules.IntegerValue> SWAP_INNATE_MASTERY =
        GameRules.m_46189_(
            "ctswapInnateMastery",
            GameRules.Category.PLAYER,
            GameRules.IntegerValue.m_46312_(MASTERY_MODE_SWAP)
        );

    /**
     * Holds at most one swap per killer, because put on a new kill replaces the older one. Entries
     * are immutable records, and updates use the two-argument replace and remove, so a copy read
     * earlier cannot overwrite or delete a newer entry. The concurrent map also lets the handlers
     * remove entries while they iterate over entrySet.
     */
    private final Map<UUID, PendingSwap> pendingSwaps = new ConcurrentHashMap<>();

    /**
     * Registers the three swap aliases, which share one command tree, plus the op-only gamerule
     * shortcuts. Every handler lambda captures this instance.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // These have no op-level requirement.
        registerSwapCommand(dispatcher, "techswap");
        registerSwapCommand(dispatcher, "swaptechnique");
        registerSwapCommand(dispatcher, "ctswap");

        // Gamerule shortcuts. Requires op level 2.
        registerMasteryGameruleAliases(dispatcher);
    }

    /**
     * Opens a swap only when a real ServerPlayer is killed by a different real ServerPlayer. Every
     * early return leaves pendingSwaps untouched.
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }

        if (victim instanceof FakePlayer) {
            return;
        }

        // Deaths while the victim's InMechamaruForm flag is set never create a swap or send the
        // killer a message.
        if (isControlledMechamaruBody(victim)) {
            return;
        }

        // getKiller returns null unless the damage source's m_7639_ is a ServerPlayer. The id
        // comparison rules out a player being credited with their own death.
        ServerPlayer killer = getKiller(event.getSource());
        if (killer == null || killer instanceof FakePlayer || killer.m_20148_().equals(victim.m_20148_())) {
            return;
        }

        // Only the victim's technique must exist. A killer with no technique can still offer it,
        // in which case Technique.command later writes SetTechnique None to the victim.
        Technique killerTechnique = readTechnique(killer);
        Technique victimTechnique = readTechnique(victim);

        // Nothing is stored here, so an older pending swap from this killer's previous kill stays
        // in place.
        if (victimTechnique.isMissing()) {
            tell(
                killer,
                ChatFormatting.RED,
                "No technique swap available.",
                Component.m_237113_(" You have ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(killerTechnique.display())
                        .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(". " + victim.m_36316_().getName() + " has ")
                        .m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(victimTechnique.display())
                        .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(".")
                        .m_130940_(ChatFormatting.GRAY))
            );

            failEffects(killer);
            return;
        }

        // sameAs compares letters and digits case-insensitively. "Boogie Woogie" and
        // "BoogieWoogie" therefore count as the same and block the swap.
        if (killerTechnique.sameAs(victimTechnique)) {
            tell(
                killer,
                ChatFormatting.YELLOW,
                "No technique swap available.",
                Component.m_237113_(" You and " + victim.m_36316_().getName() + " both have ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(killerTechnique.display())
                        .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(".")
                        .m_130940_(ChatFormatting.GRAY))
            );

            failEffects(killer);
            return;
        }

        // The deadline is an absolute game tick. A kill at tick 10000 expires at tick 11200.
        long expiresAt = now(killer) + SWAP_WINDOW_TICKS;
        // The mode is frozen into the PendingSwap, so changing the gamerule later does not affect
        // a swap that is already pending.
        int masteryMode = innateMasteryMode(killer);

        // This replaces any earlier swap this killer had. The three flags start false, and
        // respawnDeadlineTick stays 0 until withWaitingForRespawn sets a real deadline.
        pendingSwaps.put(killer.m_20148_(), new PendingSwap(
            victim.m_20148_(),
            victim.m_36316_().getName(),
            killerTechnique,
            victimTechnique,
            masteryMode,
            expiresAt,
            false,
            false,
            false,
            0L
        ));

        // masteryLevelText returns an empty component unless the mode is SWAP, so the levels
        // appear only when mastery will actually be traded.
        tell(
            killer,
            ChatFormatting.GOLD,
            "You killed " + victim.m_36316_().getName() + "!",
            Component.m_237113_(" Type ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_("/techswap")
                    .m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_(" or click ")
                    .m_130940_(ChatFormatting.GRAY))
                .m_7220_(button("[SWAP]", "/techswap", "Preview this technique swap"))
                .m_7220_(Component.m_237113_(" within 60 seconds to trade your ")
                    .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(killerTechnique.display())
                    .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(masteryLevelText(killer, killerTechnique, masteryMode))
                .m_7220_(Component.m_237113_(" for " + victim.m_36316_().getName() + "'s ")
                    .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(victimTechnique.display())
                    .m_130940_(ChatFormatting.LIGHT_PURPLE))
                .m_7220_(masteryLevelText(victim, victimTechnique, masteryMode))
                .m_7220_(Component.m_237113_(".")
                    .m_130940_(ChatFormatting.GRAY))
        );

        TechniqueSwapperMod.LOGGER.info(
            "{} killed {}; pending technique swap {} -> {}",
            killer.m_36316_().getName(),
            victim.m_36316_().getName(),
            victimTechnique.display(),
            killerTechnique.display()
        );
    }

    /**
     * A one-element array carries the result out of the lambda. When the capability is absent the
     * lambda never runs and the method returns false.
     */
    private static boolean isControlledMechamaruBody(ServerPlayer player) {
        boolean[] inMechamaruForm = new boolean[] { false };

        player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
            inMechamaruForm[0] = variables.InMechamaruForm;
        });

        return inMechamaruForm[0];
    }

    /**
     * The departing player loses their own pending swap as a killer. Any swap that names them as
     * the victim warns its killer once.
     */
    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer departed)) {
            return;
        }

        // Without a server there is no player list or clock, so neither the own-swap removal nor
        // the victim scan happens.
        MinecraftServer server = departed.m_20194_();
        if (server == null) {
            return;
        }

        // Removing the entry outright cancels the swap without messaging anyone, because the only
        // person who could be told is the one leaving.
        PendingSwap killerPending = pendingSwaps.remove(departed.m_20148_());
        if (killerPending != null) {
            TechniqueSwapperMod.LOGGER.info(
                "{} logged out; cancelled pending technique swap with {}",
                departed.m_36316_().getName(),
                killerPending.victimName
            );
        }

        // This is the same level clock that now() and onServerTick use, so every deadline
        // comparison shares one time base.
        long gameTime = server.m_129783_().m_46467_();

        pendingSwaps.entrySet().forEach(entry -> {
            PendingSwap pending = entry.getValue();

            if (!pending.victimId.equals(departed.m_20148_())) {
                return;
            }

            // An unqueued swap that has already expired is left for the tick sweep, with no
            // warning. A queued swap ignores expiresAtTick because its confirmation already
            // happened, and is judged by respawnDeadlineTick instead.
            long ticksLeft = pending.expiresAtTick - gameTime;
            if (ticksLeft <= 0L && !pending.waitingForRespawn) {
                return;
            }

            // Ensures the warning goes out at most once per swap, even if the victim reconnects
            // and logs out again inside the window. A queued swap is still dropped, as below.
            if (pending.logoutWarned) {
                // A queued swap that was already warned is still dropped here.
                if (pending.waitingForRespawn) {
                    pendingSwaps.remove(entry.getKey(), pending);
                }
                return;
            }

            // The killer may be offline. The warned flag is stored anyway, so no later path
            // repeats the warning or sends the expiry message.
            ServerPlayer killer = server.m_6846_().m_11259_(entry.getKey());
            PendingSwap warned = pending.withLogoutWarned();

            // The conditional replace stores nothing if the killer's entry changed during the
            // scan, for example after a new kill. The messages below still use warned.
            pendingSwaps.replace(entry.getKey(), pending, warned);

            if (killer != null) {
                // Example: 430 ticks left gives ceil(21.5) = 22 seconds in the warning.
                sendCombatLogWarning(killer, warned, secondsLeft(ticksLeft));
            }

            if (pending.waitingForRespawn) {
                TechniqueSwapperMod.LOGGER.warn(
                    "{} logged out after {} confirmed a respawn-queued technique swap: {} -> {}",
                    pending.victimName,
                    killer != null ? killer.m_36316_().getName() : entry.getKey(),
                    pending.killerTechnique.display(),
                    pending.victimTechnique.display()
                );
            } else {
                TechniqueSwapperMod.LOGGER.warn(
                    "{} logged out with {} seconds left in {}'s technique swap: {} -> {}",
                    pending.victimName,
                    secondsLeft(ticksLeft),
                    killer != null ? killer.m_36316_().getName() : entry.getKey(),
                    pending.killerTechnique.display(),
                    pending.victimTechnique.display()
                );
            }

            // A respawn-queued swap is dropped when the victim logs out.
            if (pending.waitingForRespawn) {
                // The removal is keyed on warned, the value just stored, so it matches only if the
                // replace above succeeded.
                pendingSwaps.remove(entry.getKey(), warned);
            }
        });
    }

    /**
     * Runs each queued swap that names the respawning player as victim. Unqueued swaps are ignored
     * here, because their killer still has to confirm.
     */
    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }

        if (victim instanceof FakePlayer) {
            return;
        }

        MinecraftServer server = victim.m_20194_();
        if (server == null) {
            return;
        }

        pendingSwaps.entrySet().forEach(entry -> {
            PendingSwap pending = entry.getValue();
            if (!pending.waitingForRespawn || !pending.victimId.equals(victim.m_20148_())) {
                return;
            }

            // A killer who is offline when the victim respawns loses the queued swap, and nobody
            // is told.
            ServerPlayer killer = server.m_6846_().m_11259_(entry.getKey());
            if (killer == null) {
                pendingSwaps.remove(entry.getKey(), pending);
                return;
            }

            // The deadline is checked again here because the tick sweep runs only once every 20
            // ticks, so a respawn can arrive after the deadline but before the sweep drops the
            // entry.
            if (pending.respawnDeadlineTick <= now(victim)) {
                pendingSwaps.remove(entry.getKey(), pending);
                sendRespawnTimeout(killer, pending);
                return;
            }

            // If the player still reads as dead by the same test confirm used, the entry stays
            // queued until a later respawn or the deadline.
            if (isWaitingForRespawn(victim)) {
                return;
            }

            tell(
                killer,
                ChatFormatting.AQUA,
                pending.victimName + " respawned.",
                Component.m_237113_(" Running your confirmed technique swap now.")
                    .m_130940_(ChatFormatting.GRAY)
            );

            // The return value is ignored because executeConfirmedSwap removes the entry itself on
            // its success path and on every failure path.
            executeConfirmedSwap(killer, victim, pending);
        });
    }

    /**
     * Drops swaps whose window or respawn deadline has passed and tells online killers. It runs
     * only at END phase and only when m_129921_ is a multiple of 20.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        if (server.m_129921_() % 20 != 0) {
            return;
        }

        long gameTime = server.m_129783_().m_46467_();

        // Returning true removes the entry. Queued swaps are removed only by their respawn
        // deadline. Unqueued swaps are removed once expiresAtTick has been reached.
        pendingSwaps.entrySet().removeIf(entry -> {
            PendingSwap pending = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());

            if (pending.waitingForRespawn && pending.respawnDeadlineTick <= gameTime) {
                // logoutWarned suppresses the timeout and expiry messages, because that killer
                // already received a combat-log warning with the swap details.
                if (player != null && !pending.logoutWarned) {
                    sendRespawnTimeout(player, pending);
                }
                return true;
            }

            long ticksLeft = pending.expiresAtTick - gameTime;
            // A queued swap that is past its 60-second window survives here. Example: confirmed at
            // tick 11000 with the window ending at 11200, it lives until respawnDeadlineTick,
            // which is 17000.
            if (ticksLeft > 0L || pending.waitingForRespawn) {
                return false;
            }

            if (player != null && !pending.logoutWarned) {
                tell(
                    player,
                    ChatFormatting.RED,
                    "Technique swap expired.",
                    Component.m_237113_(" You did not use /techswap in time.")
                        .m_130940_(ChatFormatting.GRAY)
                );

                failEffects(player);
            }

            return true;
        });
    }

    /**
     * Handles the bare /techswap command. It validates the entry, answers for queued swaps and
     * offline victims, and otherwise marks confirmationShown and sends the prompt. Returns 1 when
     * a prompt or waiting notice was shown and 0 on any cancel or failure.
     */
    private int showConfirmation(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer killer = source.m_81375_();
        PendingSwap pending = pendingSwaps.get(killer.m_20148_());

        PendingCheck check = checkPending(killer, pending);
        if (!check.ok) {
            return 0;
        }

        // Uses the entry that checkPending validated. On success it is the same object that was
        // passed in.
        pending = check.pending;

        if (pending.waitingForRespawn) {
            sendRespawnStillWaiting(killer, pending);
            return 1;
        }

        // The victim is looked up by id among online players, and null means they are not
        // connected.
        ServerPlayer victim = killer.m_20194_().m_6846_().m_11259_(pending.victimId);
        if (victim == null) {
            sendCombatLogWarning(killer, pending, secondsLeft(check.ticksLeft));

            // The entry is kept, so the killer can still finish if the victim reconnects before
            // expiry. The flag only stops other paths from repeating the warning. This path itself
            // warns on every call.
            if (!pending.logoutWarned) {
                pendingSwaps.replace(killer.m_20148_(), pending, pending.withLogoutWarned());
            }

            failEffects(killer);
            return 0;
        }

        if (pending.victimTechnique.isMissing()) {
            pendingSwaps.remove(killer.m_20148_(), pending);
            tell(
                killer,
                ChatFormatting.RED,
                "Technique swap cancelled.",
                Component.m_237113_(" Could not find the stored technique.")
                    .m_130940_(ChatFormatting.GRAY)
            );

            failEffects(killer);
            return 0;
        }

        // Setting confirmationShown is what lets a later /techswap confirm perform the swap
        // instead of showing the preview.
        PendingSwap confirmed = pending.withConfirmationShown();
        pendingSwaps.replace(killer.m_20148_(), pending, confirmed);

        sendConfirmationPrompt(killer, confirmed, secondsLeft(check.ticksLeft));
        return 1;
    }

    /**
     * Performs the swap, or queues it if the victim is dead. An entry whose prompt was never shown
     * is routed to showConfirmation, so running "/techswap confirm" first only shows the prompt.
     */
    private int confirm(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer killer = source.m_81375_();
        PendingSwap pending = pendingSwaps.get(killer.m_20148_());

        PendingCheck check = checkPending(killer, pending);
        if (!check.ok) {
            return 0;
        }

        pending = check.pending;

        if (!pending.confirmationShown) {
            return showConfirmation(source);
        }

        if (pending.waitingForRespawn) {
            sendRespawnStillWaiting(killer, pending);
            return 1;
        }

        ServerPlayer victim = killer.m_20194_().m_6846_().m_11259_(pending.victimId);
        if (victim == null) {
            sendCombatLogWarning(killer, pending, secondsLeft(check.ticksLeft));

            if (!pending.logoutWarned) {
                pendingSwaps.replace(killer.m_20148_(), pending, pending.withLogoutWarned());
            }

            failEffects(killer);
            return 0;
        }

        // A dead victim cannot receive a technique yet, so the swap is queued with a five-minute
        // deadline. Example: confirmed at tick 50000 gives a deadline of 56000.
        if (isWaitingForRespawn(victim)) {
            PendingSwap queued = pending.withWaitingForRespawn(now(killer) + RESPAWN_WAIT_TICKS);
            pendingSwaps.replace(killer.m_20148_(), pending, queued);
            sendRespawnQueued(killer, victim, queued);
            return 1;
        }

        // The victim is alive and online, so the swap runs now. Its 1 or 0 result becomes the
        // command result.
        return executeConfirmedSwap(killer, victim, pending);
    }

    /**
     * Performs the confirmed swap. It first re-reads both techniques and cancels without writing
     * anything if either differs from the values stored at kill time. It snapshots mastery,
     * applies the killer's new technique and then the victim's, then handles mastery per the
     * stored mode. Any failure triggers a rollback. Every exit removes the entry (if it still
     * equals pending) and returns 1 only on full success.
     */
    private int executeConfirmedSwap(ServerPlayer killer, ServerPlayer victim, PendingSwap pending) {
        Technique killerCurrent = readTechnique(killer);
        Technique victimCurrent = readTechnique(victim);

        if (
            !killerCurrent.sameAs(pending.killerTechnique)
                || !victimCurrent.sameAs(pending.victimTechnique)
        ) {
            pendingSwaps.remove(killer.m_20148_(), pending);

            sendTechniqueChangedCancel(killer, victim, pending, killerCurrent, victimCurrent);
            failEffects(killer);
            return 0;
        }

        // The snapshots are taken before any write. They serve both as the values to swap or keep
        // and as the restore point for every rollback path.
        MasterySnapshot killerMastery = MasterySnapshot.read(killer);
        MasterySnapshot victimMastery = MasterySnapshot.read(victim);

        int masteryMode = pending.masteryMode;
        // In OFF mode a failed snapshot does not block the swap, because no mastery value will be
        // written on success.
        boolean manageMastery = masteryMode == MASTERY_MODE_SWAP || masteryMode == MASTERY_MODE_KEEP;

        if (manageMastery && (!killerMastery.ok() || !victimMastery.ok())) {
            pendingSwaps.remove(killer.m_20148_(), pending);

            sendMasterySnapshotCancel(killer, victim, killerMastery, victimMastery);

            failEffects(killer);
            return 0;
        }

        // The victim is written only after the killer's write has been verified. Otherwise skipped
        // records an empty command, so wasAttempted is false and the victim is not rolled back.
        ApplyResult killerApplied = applyTechniqueAndVerify(killer, pending.victimTechnique);
        ApplyResult victimApplied = killerApplied.ok()
            ? applyTechniqueAndVerify(victim, pending.killerTechnique)
            : ApplyResult.skipped(victim, pending.killerTechnique, "Skipped because the first apply failed.");

        if (!killerApplied.ok() || !victimApplied.ok()) {
            pendingSwaps.remove(killer.m_20148_(), pending);

            // A rollback writes the technique read at the start of this method, and only for
            // players whose command actually ran. notTouched reports ok, so an untouched player
            // counts as restored in the report.
            ApplyResult killerRollback = killerApplied.wasAttempted()
                ? applyTechniqueAndVerify(killer, killerCurrent)
                : ApplyResult.notTouched(killer, killerCurrent);

            ApplyResult victimRollback = victimApplied.wasAttempted()
                ? applyTechniqueAndVerify(victim, victimCurrent)
                : ApplyResult.notTouched(victim, victimCurrent);

            // Mastery is put back only for players whose command ran, and this happens in every
            // mode. In OFF mode a failed snapshot makes restore report failure, which switches the
            // chat report to the "Tell staff" wording.
            MasteryRestoreResult killerMasteryRestore = killerApplied.wasAttempted()
                ? killerMastery.restore(killer)
                : MasteryRestoreResult.notNeeded(killer.m_36316_().getName());

            MasteryRestoreResult victimMasteryRestore = victimApplied.wasAttempted()
                ? victimMastery.restore(victim)
                : MasteryRestoreResult.notNeeded(victim.m_36316_().getName());

            sendFailureReport(
                killer,
                victim,
                killerApplied,
                victimApplied,
                killerRollback,
                victimRollback,
                killerMasteryRestore,
                victimMasteryRestore
            );

            TechniqueSwapperMod.LOGGER.warn(
                "Technique swap failed for {} <-> {}. masteryMode={}, killerApplied={}, victimApplied={}, killerRollback={}, victimRollback={}, killerMasteryRestore={}, victimMasteryRestore={}",
                killer.m_36316_().getName(),
                pending.victimName,
                masteryModeName(masteryMode),
                killerApplied.summary(),
                victimApplied.summary(),
                killerRollback.summary(),
                victimRollback.summary(),
                killerMasteryRestore.summary(),
                victimMasteryRestore.summary()
            );

            failEffects(killer);
            failEffects(victim);
            return 0;
        }

        // These defaults report ok in OFF mode, so the check below never fires when mastery is not
        // managed.
        MasteryRestoreResult killerMasterySwap = MasteryRestoreResult.notNeeded(killer.m_36316_().getName());
        MasteryRestoreResult victimMasterySwap = MasteryRestoreResult.notNeeded(victim.m_36316_().getName());

        // SWAP crosses the snapshots and KEEP writes each player's own snapshot back after the
        // technique commands. Example: killer level 3 and victim level 7 become 7 and 3 under
        // SWAP, and stay 3 and 7 under KEEP.
        if (masteryMode == MASTERY_MODE_SWAP) {
            killerMasterySwap = victimMastery.restore(killer);
            victimMasterySwap = killerMastery.restore(victim);
        } else if (masteryMode == MASTERY_MODE_KEEP) {
            killerMasterySwap = killerMastery.restore(killer);
            victimMasterySwap = victimMastery.restore(victim);
        }

        // Both technique writes succeeded to reach this point. A mastery write failure therefore
        // rolls back both techniques and both masteries unconditionally.
        if ((masteryMode == MASTERY_MODE_SWAP || masteryMode == MASTERY_MODE_KEEP)
            && (!killerMasterySwap.ok() || !victimMasterySwap.ok())) {
            pendingSwaps.remove(killer.m_20148_(), pending);

            ApplyResult killerRollback = applyTechniqueAndVerify(killer, killerCurrent);
            ApplyResult victimRollback = applyTechniqueAndVerify(victim, victimCurrent);

            MasteryRestoreResult killerMasteryRestore = killerMastery.restore(killer);
            MasteryRestoreResult victimMasteryRestore = victimMastery.restore(victim);

            sendMasterySwapFailureReport(
                killer,
                victim,
                killerMasterySwap,
                victimMasterySwap,
                killerRollback,
                victimRollback,
                killerMasteryRestore,
                victimMasteryRestore
            );

            TechniqueSwapperMod.LOGGER.warn(
                "Technique swap rolled back after mastery apply failure for {} <-> {}. masteryMode={}, killerMasteryApply={}, victimMasteryApply={}, killerRollback={}, victimRollback={}, killerMasteryRestore={}, victimMasteryRestore={}",
                killer.m_36316_().getName(),
                pending.victimName,
                masteryModeName(masteryMode),
                killerMasterySwap.summary(),
                victimMasterySwap.summary(),
                killerRollback.summary(),
                victimRollback.summary(),
                killerMasteryRestore.summary(),
                victimMasteryRestore.summary()
            );

            failEffects(killer);
            failEffects(victim);
            return 0;
        }

        // On success, the removal only drops the entry if it still equals pending.
        pendingSwaps.remove(killer.m_20148_(), pending);

        MutableComponent killerDetail = Component.m_237113_(" You received ")
            .m_130940_(ChatFormatting.GRAY)
            .m_7220_(Component.m_237113_(pending.victimTechnique.display())
                .m_130940_(ChatFormatting.AQUA))
            .m_7220_(Component.m_237113_(" from " + pending.victimName + ".")
                .m_130940_(ChatFormatting.GRAY));

        MutableComponent victimDetail = Component.m_237113_(" " + killer.m_36316_().getName() + " took ")
            .m_130940_(ChatFormatting.GRAY)
            .m_7220_(Component.m_237113_(pending.victimTechnique.display())
                .m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_(". You received ")
                .m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_(pending.killerTechnique.display())
                .m_130940_(ChatFormatting.AQUA))
            .m_7220_(Component.m_237113_(".")
                .m_130940_(ChatFormatting.GRAY));

        tell(
            killer,
            ChatFormatting.LIGHT_PURPLE,
            "Technique swap complete.",
            killerDetail
        );

        tell(
            victim,
            ChatFormatting.LIGHT_PURPLE,
            "Technique swap complete.",
            victimDetail
        );

        successEffects(killer);
        successEffects(victim);

        TechniqueSwapperMod.LOGGER.info(
            "{} swapped techniques with {}: {} <-> {}, masteryMode={}",
            killer.m_36316_().getName(),
            pending.victimName,
            pending.killerTechnique.display(),
            pending.victimTechnique.display(),
            masteryModeName(masteryMode)
        );

        return 1;
    }

    /**
     * Reports the swap without the failure effects checkPending plays when there is no entry. Like
     * checkPending, it still removes an expired or timed-out entry it finds.
     */
    private int status(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        PendingSwap pending = pendingSwaps.get(player.m_20148_());

        if (pending == null) {
            tell(
                player,
                ChatFormatting.YELLOW,
                "No pending technique swap.",
                Component.m_237113_(" Kill a player to start a 60 second swap.")
                    .m_130940_(ChatFormatting.GRAY)
            );

            return 0;
        }

        long currentTick = now(player);
        long ticksLeft = pending.expiresAtTick - currentTick;

        // The order matters. An expired but queued swap skips this branch and is judged by its
        // respawn deadline below.
        if (ticksLeft <= 0L && !pending.waitingForRespawn) {
            pendingSwaps.remove(player.m_20148_(), pending);

            tell(
                player,
                ChatFormatting.RED,
                "Your technique swap expired.",
                Component.m_237113_(" Kill another player to start a new swap.")
                    .m_130940_(ChatFormatting.GRAY)
            );

            failEffects(player);
            return 0;
        }

        if (pending.waitingForRespawn && pending.respawnDeadlineTick <= currentTick) {
            pendingSwaps.remove(player.m_20148_(), pending);
            sendRespawnTimeout(player, pending);
            return 0;
        }

        if (pending.waitingForRespawn) {
            sendRespawnStillWaiting(player, pending);
            return 1;
        }

        tell(
            player,
            ChatFormatting.GOLD,
            "Pending swap with " + pending.victimName + ".",
            Component.m_237113_(" Give ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(pending.killerTechnique.display())
                    .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(", receive ")
                    .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(pending.victimTechnique.display())
                    .m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_(". " + secondsLeft(ticksLeft) + " seconds left.")
                    .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(pending.confirmationShown ? " Run /techswap confirm." : " Run /techswap.")
                    .m_130940_(ChatFormatting.YELLOW))
        );

        return 1;
    }

    /**
     * Removes the entry unconditionally, including one that is queued for respawn, so a later
     * respawn finds nothing to run.
     */
    private int cancel(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        PendingSwap removed = pendingSwaps.remove(player.m_20148_());

        if (removed == null) {
            tell(
                player,
                ChatFormatting.YELLOW,
                "No pending technique swap to cancel.",
                Component.m_237119_()
            );

            return 0;
        }

        tell(
            player,
            ChatFormatting.YELLOW,
            "Technique swap cancelled.",
            Component.m_237113_(" You kept your current technique.")
                .m_130940_(ChatFormatting.GRAY)
        );

        return 1;
    }

    /**
     * Gives each alias its own full tree. The requires(source -> true) checks put no permission
     * condition on the base command or its subcommands.
     */
    private void registerSwapCommand(CommandDispatcher<CommandSourceStack> dispatcher, String name) {
        dispatcher.register(
            Commands.m_82127_(name)
                .requires(source -> true)
                .executes(ctx -> showConfirmation(ctx.getSource()))
                .then(
                    Commands.m_82127_("confirm")
                        .requires(source -> true)
                        .executes(ctx -> confirm(ctx.getSource()))
                )
                .then(
                    Commands.m_82127_("status")
                        .requires(source -> true)
                        .executes(ctx -> status(ctx.getSource()))
                )
                .then(
                    Commands.m_82127_("cancel")
                        .requires(source -> true)
                        .executes(ctx -> cancel(ctx.getSource()))
                )
        );
    }

    /**
     * Adds ctswapInnateMastery with the words lose, swap and keep under a literal named gamerule.
     * The op-level check sits on the ctswapInnateMastery node, so it guards all three words.
     */
    private void registerMasteryGameruleAliases(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("gamerule")
                .then(
                    Commands.m_82127_("ctswapInnateMastery")
                        .requires(source -> source.m_6761_(2))
                        .then(
                            Commands.m_82127_("lose")
                                .executes(ctx -> setMasteryMode(ctx.getSource(), MASTERY_MODE_OFF))
                        )
                        .then(
                            Commands.m_82127_("swap")
                                .executes(ctx -> setMasteryMode(ctx.getSource(), MASTERY_MODE_SWAP))
                        )
                        .then(
                            Commands.m_82127_("keep")
                                .executes(ctx -> setMasteryMode(ctx.getSource(), MASTERY_MODE_KEEP))
                        )
                )
        );
    }

    /**
     * Writes the mode through the source level's game rules and sends a feedback line with the
     * mode name. It returns the mode number as the command result, so "lose" yields 0.
     */
    private static int setMasteryMode(CommandSourceStack source, int mode) {
        source.m_81372_()
            .m_46469_()
            .m_46170_(SWAP_INNATE_MASTERY)
            .m_151489_(mode, source.m_81377_());

        source.m_288197_(
            () -> Component.m_237113_("Gamerule ctswapInnateMastery is now " + masteryModeName(mode) + "."),
            true
        );

        return mode;
    }

    /**
     * Validates a looked-up entry in a fixed order: no entry, unqueued expiry, queued deadline
     * passed, missing stored victim technique. Each failure sends its own message and, except for
     * the no-entry case, removes the entry. A successful check also carries ticksLeft, which
     * callers use only on unqueued paths.
     */
    private PendingCheck checkPending(ServerPlayer killer, PendingSwap pending) {
        if (pending == null) {
            tell(
                killer,
                ChatFormatting.RED,
                "No pending technique swap.",
                Component.m_237113_(" Kill a player first, then use /techswap within 60 seconds.")
                    .m_130940_(ChatFormatting.GRAY)
            );

            failEffects(killer);
            return PendingCheck.failed();
        }

        long currentTick = now(killer);
        long ticksLeft = pending.expiresAtTick - currentTick;

        if (ticksLeft <= 0L && !pending.waitingForRespawn) {
            pendingSwaps.remove(killer.m_20148_(), pending);

            tell(
                killer,
                ChatFormatting.RED,
                "Your technique swap expired.",
                Component.m_237113_(" Kill another player to start a new swap.")
                    .m_130940_(ChatFormatting.GRAY)
            );

            failEffects(killer);
            return PendingCheck.failed();
        }

        if (pending.waitingForRespawn && pending.respawnDeadlineTick <= currentTick) {
            pendingSwaps.remove(killer.m_20148_(), pending);
            sendRespawnTimeout(killer, pending);
            return PendingCheck.failed();
        }

        if (pending.victimTechnique.isMissing()) {
            pendingSwaps.remove(killer.m_20148_(), pending);

            tell(
                killer,
                ChatFormatting.RED,
                "Technique swap cancelled.",
                Component.m_237113_(" Could not find the stored technique.")
                    .m_130940_(ChatFormatting.GRAY)
            );

            failEffects(killer);
            return PendingCheck.failed();
        }

        // For a queued swap, ticksLeft can be zero or negative here. Both callers return before
        // using it in that case.
        return new PendingCheck(true, pending, ticksLeft);
    }

    /**
     * Only a ServerPlayer returned by the damage source's m_7639_ counts as a killer. Every other
     * source yields null, and the death is ignored.
     */
    private static ServerPlayer getKiller(DamageSource source) {
        if (source.m_7639_() instanceof ServerPlayer player) {
            return player;
        }

        return null;
    }

    /**
     * Any one of three signals counts as dead: m_6084_ is false, m_21224_ is true, or m_21223_ is
     * at most zero. confirm uses this test to queue a swap and onPlayerRespawn uses it to keep
     * waiting.
     */
    private static boolean isWaitingForRespawn(ServerPlayer player) {
        return !player.m_6084_() || player.m_21224_() || player.m_21223_() <= 0.0F;
    }

    /**
     * Runs the Cursed Fate datapack print command as the player and parses whatever text it sends
     * back. An empty capture, such as when no server exists, becomes a missing technique.
     */
    private static Technique readTechnique(ServerPlayer player) {
        return Technique.from(runAndCapture(
            player,
            "cursedfate Datapack ReturnAndPrint @s Technique"
        ));
    }

    /**
     * Success needs both a command that reported no message to its sink and a read-back matching
     * the requested technique. A command that silently changes nothing is therefore still reported
     * as failed.
     */
    private static ApplyResult applyTechniqueAndVerify(ServerPlayer player, Technique technique) {
        String command = technique.command();
        CommandResult commandResult = runDetailed(player, command);

        Technique after = readTechnique(player);
        boolean verified = technique.sameAs(after);

        if (commandResult.ok() && verified) {
            return ApplyResult.success(player, technique, after, command);
        }

        ApplyResult failed = ApplyResult.failed(
            player,
            technique,
            after,
            command,
            commandResult.ok(),
            commandResult.failure()
        );

        TechniqueSwapperMod.LOGGER.error("{}", failed.summary());
        return failed;
    }

    /**
     * Rounds up and never shows less than one second. For example, 1199 ticks gives 59.95, which
     * rounds to 60, and 5 ticks or a negative value gives 1.
     */
    private static int secondsLeft(long ticksLeft) {
        return Math.max(1, (int) Math.ceil(ticksLeft / 20.0D));
    }

    /**
     * Assumes the player has a server. Every caller works with an online ServerPlayer taken from
     * an event, a command source or the player list.
     */
    private static long now(ServerPlayer player) {
        return player.m_20194_().m_129783_().m_46467_();
    }

    /**
     * Every message starts with the bold aqua [CTSwap] tag, followed by the coloured title. A null
     * detail is skipped, while an empty component adds nothing visible.
     */
    private static void tell(
        ServerPlayer player,
        ChatFormatting titleColor,
        String title,
        Component detail
    ) {
        MutableComponent message = Component.m_237113_("[CTSwap] ")
            .m_130938_(style -> style.m_131140_(ChatFormatting.AQUA).m_131136_(true))
            .m_7220_(Component.m_237113_(title).m_130940_(titleColor));

        if (detail != null) {
            message.m_7220_(detail);
        }

        player.m_213846_(message);
    }

    /**
     * Any stored number other than 0, 1 or 2, for example 5 set through the plain gamerule
     * command, is treated as SWAP.
     */
    private static int innateMasteryMode(ServerPlayer player) {
        int value = player.m_284548_()
            .m_46469_()
            .m_46215_(SWAP_INNATE_MASTERY);

        return switch (value) {
            case MASTERY_MODE_OFF -> MASTERY_MODE_OFF;
            case MASTERY_MODE_KEEP -> MASTERY_MODE_KEEP;
            case MASTERY_MODE_SWAP -> MASTERY_MODE_SWAP;
            default -> MASTERY_MODE_SWAP;
        };
    }

    /**
     * The default "swap" label matches innateMasteryMode's fallback, so logs and feedback name the
     * mode that is actually applied.
     */
    private static String masteryModeName(int mode) {
        return switch (mode) {
            case MASTERY_MODE_OFF -> "off";
            case MASTERY_MODE_KEEP -> "keep";
            case MASTERY_MODE_SWAP -> "swap";
            default -> "swap";
        };
    }

    /**
     * The level is shown only in SWAP mode, the one case where it moves with the technique. A
     * failed snapshot also yields an empty component instead of showing 0.
     */
    private static MutableComponent masteryLevelText(
        ServerPlayer player,
        Technique technique,
        int masteryMode
    ) {
        if (masteryMode != MASTERY_MODE_SWAP || technique.isMissing()) {
            return Component.m_237119_();
        }

        MasterySnapshot snapshot = MasterySnapshot.read(player);
        if (!snapshot.ok()) {
            return Component.m_237119_();
        }

        return Component.m_237113_(" (level " + formatDouble(snapshot.level()) + ")")
            .m_130940_(ChatFormatting.GRAY);
    }

    /**
     * Sends two lines: what the killer loses and gains, and then clickable confirm and cancel
     * buttons with the remaining seconds.
     */
    private static void sendConfirmationPrompt(
        ServerPlayer killer,
        PendingSwap pending,
        int secondsLeft
    ) {
        MutableComponent detail = Component.m_237113_(" You will lose ")
            .m_130940_(ChatFormatting.GRAY)
            .m_7220_(Component.m_237113_(pending.killerTechnique.display())
                .m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_(" and receive ")
                .m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_(pending.victimTechnique.display())
                .m_130940_(ChatFormatting.LIGHT_PURPLE))
            .m_7220_(Component.m_237113_(" from " + pending.victimName + ".")
                .m_130940_(ChatFormatting.GRAY));

        tell(
            killer,
            ChatFormatting.AQUA,
            "Are you sure?",
            detail
        );

        MutableComponent confirmLine = Component.m_237113_("[CTSwap] ")
            .m_130938_(style -> style.m_131140_(ChatFormatting.AQUA).m_131136_(true))
            .m_7220_(Component.m_237113_("Click ").m_130940_(ChatFormatting.GRAY))
            .m_7220_(button("[CONFIRM]", "/techswap confirm", "Run /techswap confirm"))
            .m_7220_(Component.m_237113_("  "))
            .m_7220_(button("[CANCEL]", "/techswap cancel", "Cancel this pending technique swap"))
            .m_7220_(Component.m_237113_(" or type ")
                .m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_("/techswap confirm")
                .m_130940_(ChatFormatting.GREEN))
            .m_7220_(Component.m_237113_(" within " + secondsLeft + " seconds.")
                .m_130940_(ChatFormatting.GRAY));

        killer.m_213846_(confirmLine);
    }

    /**
     * The proof line shows what was due to be traded. The status button is added only for unqueued
     * swaps, and failEffects plays on every call.
     */
    private static void sendCombatLogWarning(ServerPlayer killer, PendingSwap pending, int secondsLeft) {
        tell(
            killer,
            ChatFormatting.RED,
            "Combat-log warning.",
            Component.m_237113_(" " + pending.victimName + " logged out before you could finish your swap.")
                .m_130940_(ChatFormatting.GRAY)
        );

        MutableComponent proof = pending.waitingForRespawn
            ? Component.m_237113_(" Your swap was already confirmed and waiting for respawn: lose ")
                .m_130940_(ChatFormatting.GRAY)
            : Component.m_237113_(" You had " + secondsLeft + "s left to lose ")
                .m_130940_(ChatFormatting.GRAY);

        proof.m_7220_(Component.m_237113_(pending.killerTechnique.display())
                .m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_(" and receive ")
                .m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_(pending.victimTechnique.display())
                .m_130940_(ChatFormatting.LIGHT_PURPLE))
            .m_7220_(Component.m_237113_(".")
                .m_130940_(ChatFormatting.GRAY));

        if (!pending.waitingForRespawn) {
            proof.m_7220_(Component.m_237113_(" ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(button("[STATUS]", "/techswap status", "Show the pending swap status"));
        }

        tell(
            killer,
            ChatFormatting.RED,
            "Screenshot proof:",
            proof
        );

        failEffects(killer);
    }

    /**
     * Both players are told the swap is queued. The victim's message is the only one sent to them
     * before the swap actually runs.
     */
    private static void sendRespawnQueued(ServerPlayer killer, ServerPlayer victim, PendingSwap pending) {
        tell(
            killer,
            ChatFormatting.AQUA,
            "Technique swap confirmed.",
            Component.m_237113_(" Waiting for " + pending.victimName + " to respawn. Run /techswap cancel to cancel.")
                .m_130940_(ChatFormatting.GRAY)
        );

        tell(
            victim,
            ChatFormatting.YELLOW,
            "Technique swap pending.",
            Component.m_237113_(" " + killer.m_36316_().getName() + " confirmed a swap. It will apply when you respawn.")
                .m_130940_(ChatFormatting.GRAY)
        );
    }

    private static void sendRespawnStillWaiting(ServerPlayer killer, PendingSwap pending) {
        tell(
            killer,
            ChatFormatting.GOLD,
            "Technique swap already confirmed.",
            Component.m_237113_(" Waiting for " + pending.victimName + " to respawn. Run /techswap cancel to cancel.")
                .m_130940_(ChatFormatting.GRAY)
        );
    }

    /**
     * Also gives the killer a proof line listing what would have been traded, because the entry is
     * removed when this runs.
     */
    private static void sendRespawnTimeout(ServerPlayer killer, PendingSwap pending) {
        tell(
            killer,
            ChatFormatting.RED,
            "Respawn timeout.",
            Component.m_237113_(" " + pending.victimName + " did not respawn within 5 minutes after your confirmed swap.")
                .m_130940_(ChatFormatting.GRAY)
        );

        tell(
            killer,
            ChatFormatting.RED,
            "Screenshot proof:",
            Component.m_237113_(" You had confirmed a swap to lose ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(pending.killerTechnique.display())
                    .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(" and receive ")
                    .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(pending.victimTechnique.display())
                    .m_130940_(ChatFormatting.LIGHT_PURPLE))
                .m_7220_(Component.m_237113_(" from " + pending.victimName + ".")
                    .m_130940_(ChatFormatting.GRAY))
        );

        failEffects(killer);
    }

    /**
     * The swap never wrote anything, so both stored and current techniques are listed only to the
     * killer, while the victim just gets the cancel notice.
     */
    private static void sendTechniqueChangedCancel(
        ServerPlayer killer,
        ServerPlayer victim,
        PendingSwap pending,
        Technique killerCurrent,
        Technique victimCurrent
    ) {
        tell(
            killer,
            ChatFormatting.RED,
            "Technique swap cancelled.",
            Component.m_237113_(" A CT changed before the swap. Nothing was changed.")
                .m_130940_(ChatFormatting.GRAY)
        );

        tell(
            killer,
            ChatFormatting.YELLOW,
            "Stored:",
            Component.m_237113_(" You had ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(pending.killerTechnique.display())
                    .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(". " + pending.victimName + " had ")
                    .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(pending.victimTechnique.display())
                    .m_130940_(ChatFormatting.LIGHT_PURPLE))
                .m_7220_(Component.m_237113_(".")
                    .m_130940_(ChatFormatting.GRAY))
        );

        tell(
            killer,
            ChatFormatting.YELLOW,
            "Current:",
            Component.m_237113_(" You have ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(killerCurrent.display())
                    .m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(". " + pending.victimName + " has ")
                    .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(victimCurrent.display())
                    .m_130940_(ChatFormatting.LIGHT_PURPLE))
                .m_7220_(Component.m_237113_(".")
                    .m_130940_(ChatFormatting.GRAY))
        );

        tell(
            victim,
            ChatFormatting.YELLOW,
            "Technique swap cancelled.",
            Component.m_237113_(" A CT changed before the swap. Nothing was changed.")
                .m_130940_(ChatFormatting.GRAY)
        );
    }

    /**
     * Players get a generic notice, and the reason for each failed snapshot goes only to the log.
     */
    private static void sendMasterySnapshotCancel(
        ServerPlayer killer,
        ServerPlayer victim,
        MasterySnapshot killerMastery,
        MasterySnapshot victimMastery
    ) {
        tell(
            killer,
            ChatFormatting.RED,
            "Technique swap cancelled.",
            Component.m_237113_(" Could not start the swap. Tell staff to check logs.")
                .m_130940_(ChatFormatting.GRAY)
        );

        tell(
            victim,
            ChatFormatting.YELLOW,
            "Technique swap cancelled.",
            Component.m_237113_(" Could not start the swap. Tell staff to check logs.")
                .m_130940_(ChatFormatting.GRAY)
        );

        TechniqueSwapperMod.LOGGER.warn(
            "Technique swap cancelled before apply because mastery snapshots failed. {}={}, {}={}",
            killer.m_36316_().getName(),
            killerMastery.summary(),
            victim.m_36316_().getName(),
            victimMastery.summary()
        );
    }

    /**
     * The message says techniques were restored only when both technique rollbacks and both
     * mastery restores are ok. Otherwise it shows the yellow "Tell staff" text.
     */
    private static void sendMasterySwapFailureReport(
        ServerPlayer killer,
        ServerPlayer victim,
        MasteryRestoreResult killerMasterySwap,
        MasteryRestoreResult victimMasterySwap,
        ApplyResult killerRollback,
        ApplyResult victimRollback,
        MasteryRestoreResult killerMasteryRestore,
        MasteryRestoreResult victimMasteryRestore
    ) {
        boolean techniquesRestored = killerRollback.ok() && victimRollback.ok();
        boolean progressionRestored = killerMasteryRestore.ok() && victimMasteryRestore.ok();

        tell(
            killer,
            ChatFormatting.RED,
            "Technique swap failed.",
            Component.m_237113_(
                    techniquesRestored && progressionRestored
                        ? " Original techniques were restored. Tell staff to check logs."
                        : " Tell staff to check logs."
                )
                .m_130940_(techniquesRestored && progressionRestored
                    ? ChatFormatting.GRAY
                    : ChatFormatting.YELLOW)
        );

        tell(
            victim,
            ChatFormatting.RED,
            "Technique swap failed.",
            Component.m_237113_(
                    techniquesRestored && progressionRestored
                        ? " Your technique was restored. Tell staff to check logs."
                        : " Tell staff to check logs."
                )
                .m_130940_(techniquesRestored && progressionRestored
                    ? ChatFormatting.GRAY
                    : ChatFormatting.YELLOW)
        );
    }

    /**
     * Uses the same restored-or-not wording as sendMasterySwapFailureReport. It is called when a
     * technique write failed, rather than a mastery write.
     */
    private static void sendFailureReport(
        ServerPlayer killer,
        ServerPlayer victim,
        ApplyResult killerApplied,
        ApplyResult victimApplied,
        ApplyResult killerRollback,
        ApplyResult victimRollback,
        MasteryRestoreResult killerMasteryRestore,
        MasteryRestoreResult victimMasteryRestore
    ) {
        boolean techniquesRestored = killerRollback.ok() && victimRollback.ok();
        boolean progressionRestored = killerMasteryRestore.ok() && victimMasteryRestore.ok();

        tell(
            killer,
            ChatFormatting.RED,
            "Technique swap failed.",
            Component.m_237113_(
                    techniquesRestored && progressionRestored
                        ? " Original techniques were restored. Tell staff to check logs."
                        : " Tell staff to check logs."
                )
                .m_130940_(techniquesRestored && progressionRestored
                    ? ChatFormatting.GRAY
                    : ChatFormatting.YELLOW)
        );

        tell(
            victim,
            ChatFormatting.RED,
            "Technique swap failed.",
            Component.m_237113_(
                    techniquesRestored && progressionRestored
                        ? " Your technique was restored. Tell staff to check logs."
                        : " Tell staff to check logs."
                )
                .m_130940_(techniquesRestored && progressionRestored
                    ? ChatFormatting.GRAY
                    : ChatFormatting.YELLOW)
        );
    }

    /**
     * The colour comes from the label text: labels containing CANCEL are red, STATUS yellow,
     * everything else green. Clicking runs the given command as the clicking player, and hovering
     * shows the hover text.
     */
    private static MutableComponent button(String text, String command, String hover) {
        ChatFormatting color = text.contains("CANCEL")
            ? ChatFormatting.RED
            : text.contains("STATUS")
                ? ChatFormatting.YELLOW
                : ChatFormatting.GREEN;

        return Component.m_237113_(text)
            .m_130938_(style -> style
                .m_131140_(color)
                .m_131136_(true)
                .m_131162_(true)
                .m_131142_(new ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    command
                ))
                .m_131144_(new HoverEvent(
                    HoverEvent.Action.f_130831_,
                    Component.m_237113_(hover)
                ))
            );
    }

    /**
     * success and fail differ only in particle, sound, volume, pitch and particle count: 36 for
     * success and 10 for failure.
     */
    private static void successEffects(ServerPlayer player) {
        effects(player, ParticleTypes.f_123771_, SoundEvents.f_12275_, 0.75F, 1.45F, 36);
    }

    private static void failEffects(ServerPlayer player) {
        effects(player, ParticleTypes.f_123762_, SoundEvents.f_12507_, 0.55F, 0.90F, 10);
    }

    private static void effects(
        ServerPlayer player,
        ParticleOptions particle,
        SoundEvent sound,
        float volume,
        float pitch,
        int count
    ) {
        // Does nothing unless the player's level is a ServerLevel, because the particle and sound
        // calls below are made on that level.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        level.m_8767_(
            particle,
            player.m_20185_(),
            player.m_20186_() + 1.0D,
            player.m_20189_(),
            count,
            0.45D,
            0.75D,
            0.45D,
            0.02D
        );

        level.m_5594_(
            null,
            player.m_20183_(),
            sound,
            SoundSource.PLAYERS,
            volume,
            pitch
        );
    }

    /**
     * Runs a command as the entity and returns every message it sent, joined without separators.
     * It returns an empty string when there is no entity, the level's m_5776_ is true, or there is
     * no server.
     */
    private static String runAndCapture(Entity entity, String command) {
        if (entity == null || entity.m_9236_().m_5776_() || entity.m_20194_() == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        // Unlike runDetailed's sink, this one returns true from m_6999_, and it keeps every
        // message as output rather than as a failure.
        CommandSource sink = new CommandSource() {
            @Override
            public void m_213846_(Component component) {
                result.append(component.getString());
            }

            @Override
            public boolean m_6999_() {
                return true;
            }

            @Override
            public boolean m_7028_() {
                return true;
            }

            @Override
            public boolean m_6102_() {
                return false;
            }
        };

        entity.m_20194_()
            .m_129892_()
            .m_230957_(commandStack(entity, sink), command);

        return result.toString();
    }

    private static boolean run(Entity entity, String command) {
        return runDetailed(entity, command).ok();
    }

    /**
     * Treats any text that reaches its sink as a failure, with messages joined by single spaces,
     * and turns runtime exceptions into failures. A silent command is the only success.
     */
    private static CommandResult runDetailed(Entity entity, String command) {
        if (entity == null || entity.m_9236_().m_5776_() || entity.m_20194_() == null) {
            return CommandResult.failed("No server-side command source was available.");
        }

        StringBuilder failure = new StringBuilder();

        CommandSource sink = new CommandSource() {
            @Override
            public void m_213846_(Component component) {
                if (failure.length() > 0) {
                    failure.append(" ");
                }
                failure.append(component.getString());
            }

            @Override
            public boolean m_6999_() {
                return false;
            }

            @Override
            public boolean m_7028_() {
                return true;
            }

            @Override
            public boolean m_6102_() {
                return false;
            }
        };

        // Only RuntimeException is caught, so other errors escape to the caller.
        try {
            entity.m_20194_()
                .m_129892_()
                .m_230957_(commandStack(entity, sink), command);

            if (failure.length() > 0) {
                TechniqueSwapperMod.LOGGER.error(
                    "Cursed Fate command reported failure while running '{}': {}",
                    command,
                    failure
                );
                return CommandResult.failed(failure.toString());
            }

            return CommandResult.success();
        } catch (RuntimeException e) {
            TechniqueSwapperMod.LOGGER.error("Cursed Fate command failed: {}", command, e);
            return CommandResult.failed(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static CommandSourceStack commandStack(Entity entity, CommandSource sink) {
        return new CommandSourceStack(
            sink,
            entity.m_20182_(),
            entity.m_20155_(),
            entity.m_9236_() instanceof ServerLevel level ? level : null,
            4,
            entity.m_6302_(),
            entity.m_5446_(),
            entity.m_20194_(),
            entity
        );
    }

    /**
     * Non-finite values print as "0", and whole numbers print without a decimal part. For example,
     * 3.0 prints "3" and 2.5 prints "2.5".
     */
    private static String formatDouble(double value) {
        if (!Double.isFinite(value)) {
            return "0";
        }

        if (Math.rint(value) == value) {
            return Long.toString((long) value);
        }

        return Double.toString(value);
    }

    /**
     * The absolute tolerance of 0.0001 absorbs small differences when comparing written mastery
     * values with their read-back.
     */
    private static boolean closeEnough(double left, double right) {
        return Math.abs(left - right) < 0.0001D;
    }

    /**
     * failure is never null, because failed maps null to an empty string. summary prints that text
     * for failures.
     */
    private record CommandResult(boolean ok, String failure) {
        private static CommandResult success() {
            return new CommandResult(true, "");
        }

        private static CommandResult failed(String failure) {
            return new CommandResult(false, failure == null ? "" : failure);
        }

        private String summary() {
            return ok ? "ok" : failure;
        }
    }

    /**
     * An empty command string means the write was never attempted, and wasAttempted relies on that
     * to decide whether a rollback is needed. ok can be true without an attempt, as with
     * notTouched.
     */
    private record ApplyResult(
        boolean ok,
        String playerName,
        Technique expected,
        Technique after,
        String command,
        boolean commandRan,
        String failure
    ) {
        private static ApplyResult success(
            ServerPlayer player,
            Technique expected,
            Technique after,
            String command
        ) {
            return new ApplyResult(
                true,
                player.m_36316_().getName(),
                expected,
                after,
                command,
                true,
                ""
            );
        }

        private static ApplyResult failed(
            ServerPlayer player,
            Technique expected,
            Technique after,
            String command,
            boolean commandRan,
            String failure
        ) {
            return new ApplyResult(
                false,
                player.m_36316_().getName(),
                expected,
                after,
                command,
                commandRan,
                failure == null ? "" : failure
            );
        }

        private static ApplyResult skipped(
            ServerPlayer player,
            Technique expected,
            String failure
        ) {
            // The read-back is parsed from an empty string, so summaries show "no CT" for a player
            // who was never written.
            return failed(player, expected, Technique.from(""), "", false, failure);
        }

        private static ApplyResult notTouched(ServerPlayer player, Technique current) {
            return new ApplyResult(
                true,
                player.m_36316_().getName(),
                current,
                current,
                "",
                false,
                ""
            );
        }

        private boolean wasAttempted() {
            return !command.isBlank();
        }

        private String summary() {
            if (ok) {
                return "ok " + playerName
                    + " expected=" + expected.display()
                    + " read=" + after.display();
            }

            return "failed " + playerName
                + " expected=" + expected.display()
                + " read=" + after.display()
                + " commandRan=" + commandRan
                + " command='" + command + "'"
                + " reason='" + failure + "'";
        }
    }

    /**
     * Captures the three Cursed Fate mastery values so they can later be written to the same
     * player or the other one. ok is false, with a reason, when the capability is absent or access
     * throws.
     */
    private record MasterySnapshot(
        boolean ok,
        double level,
        double xp,
        double reworkedXp,
        String failure
    ) {
        /**
         * LinkageError is caught along with RuntimeException, so problems loading or linking the
         * Cursed Fate classes produce a failed snapshot instead of escaping the swap.
         */
        private static MasterySnapshot read(ServerPlayer player) {
            try {
                MasterySnapshot[] result = new MasterySnapshot[1];

                player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                    result[0] = new MasterySnapshot(
                        true,
                        variables.InnateMastery,
                        variables.InnateMasteryXp,
                        variables.InnateXPReworked,
                        ""
                    );
                });

                if (result[0] != null) {
                    return result[0];
                }

                return new MasterySnapshot(
                    false,
                    0.0D,
                    0.0D,
                    0.0D,
                    "Cursed Fate player data was unavailable."
                );
            } catch (RuntimeException | LinkageError e) {
                return new MasterySnapshot(
                    false,
                    0.0D,
                    0.0D,
                    0.0D,
                    e.getClass().getSimpleName() + ": " + e.getMessage()
                );
            }
        }

        /**
         * Writes this snapshot's three values into the player's capability, syncs them, then reads
         * them back. The result is ok only when all three match within closeEnough. A failed
         * snapshot is never written.
         */
        private MasteryRestoreResult restore(ServerPlayer player) {
            String playerName = player.m_36316_().getName();

            if (!ok) {
                return MasteryRestoreResult.failed(
                    playerName,
                    "Could not restore mastery because the pre-swap snapshot failed: " + failure
                );
            }

            try {
                boolean[] restored = new boolean[] { false };

                player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
                    variables.InnateMastery = level;
                    variables.InnateMasteryXp = xp;
                    variables.InnateXPReworked = reworkedXp;
                    variables.syncPlayerVariables(player);
                    restored[0] = true;
                });

                if (!restored[0]) {
                    return MasteryRestoreResult.failed(
                        playerName,
                        "Cursed Fate player data was unavailable."
                    );
                }
            } catch (RuntimeException | LinkageError e) {
                return MasteryRestoreResult.failed(
                    playerName,
                    e.getClass().getSimpleName() + ": " + e.getMessage()
                );
            }

            // The read-back makes a write that the capability did not keep show up as a failure
            // with both the expected and the read values.
            MasterySnapshot after = read(player);

            boolean verified =
                after.ok()
                    && closeEnough(after.level(), level)
                    && closeEnough(after.xp(), xp)
                    && closeEnough(after.reworkedXp(), reworkedXp);

            if (verified) {
                return MasteryRestoreResult.success(playerName, level, xp, reworkedXp);
            }

            String reason = "expected level=" + formatDouble(level)
                + ", expected xp=" + formatDouble(xp)
                + ", expected reworked xp=" + formatDouble(reworkedXp)
                + ", read level=" + (after.ok() ? formatDouble(after.level()) : "unavailable")
                + ", read xp=" + (after.ok() ? formatDouble(after.xp()) : "unavailable")
                + ", read reworked xp=" + (after.ok() ? formatDouble(after.reworkedXp()) : "unavailable");

            if (!after.ok()) {
                reason += ", read failure=" + after.failure();
            }

            return MasteryRestoreResult.failed(playerName, reason);
        }

        private String summary() {
            return ok
                ? "ok level=" + formatDouble(level)
                + " xp=" + formatDouble(xp)
                + " reworkedXp=" + formatDouble(reworkedXp)
                : "failed reason='" + failure + "'";
        }
    }

    private record MasteryRestoreResult(
        boolean ok,
        String playerName,
        double level,
        double xp,
        double reworkedXp,
        String failure
    ) {
        private static MasteryRestoreResult success(
            String playerName,
            double level,
            double xp,
            double reworkedXp
        ) {
            return new MasteryRestoreResult(true, playerName, level, xp, reworkedXp, "");
        }

        private static MasteryRestoreResult failed(String playerName, String failure) {
            return new MasteryRestoreResult(
                false,
                playerName,
                0.0D,
                0.0D,
                0.0D,
                failure == null ? "" : failure
            );
        }

        /**
         * Reports ok with "not needed" as its text. summary prints that text in place of the zero
         * values.
         */
        private static MasteryRestoreResult notNeeded(String playerName) {
            return new MasteryRestoreResult(true, playerName, 0.0D, 0.0D, 0.0D, "not needed");
        }

        private String summary() {
            if (ok && !failure.isBlank()) {
                return "ok " + playerName + " " + failure;
            }

            return ok
                ? "ok " + playerName
                + " level=" + formatDouble(level)
                + " xp=" + formatDouble(xp)
                + " reworkedXp=" + formatDouble(reworkedXp)
                : "failed " + playerName + " reason='" + failure + "'";
        }
    }

    /**
     * Immutable state for one killer's swap. The with-methods return copies with one flag changed,
     * so the map's conditional replace can tell an old copy from a new one.
     */
    private record PendingSwap(
        UUID victimId,
        String victimName,
        Technique killerTechnique,
        Technique victimTechnique,
        int masteryMode,
        long expiresAtTick,
        boolean confirmationShown,
        boolean logoutWarned,
        boolean waitingForRespawn,
        long respawnDeadlineTick
    ) {
        private PendingSwap withConfirmationShown() {
            return new PendingSwap(
                victimId,
                victimName,
                killerTechnique,
                victimTechnique,
                masteryMode,
                expiresAtTick,
                true,
                logoutWarned,
                waitingForRespawn,
                respawnDeadlineTick
            );
        }

        private PendingSwap withLogoutWarned() {
            return new PendingSwap(
                victimId,
                victimName,
                killerTechnique,
                victimTechnique,
                masteryMode,
                expiresAtTick,
                confirmationShown,
                true,
                waitingForRespawn,
                respawnDeadlineTick
            );
        }

        /**
         * Also sets confirmationShown to true. The 60-second expiresAtTick is kept, but it no
         * longer matters once waitingForRespawn is true.
         */
        private PendingSwap withWaitingForRespawn(long respawnDeadlineTick) {
            return new PendingSwap(
                victimId,
                victimName,
                killerTechnique,
                victimTechnique,
                masteryMode,
                expiresAtTick,
                true,
                logoutWarned,
                true,
                respawnDeadlineTick
            );
        }
    }

    /**
     * On failure pending is null and ticksLeft is 0. Callers read them only after checking ok.
     */
    private record PendingCheck(boolean ok, PendingSwap pending, long ticksLeft) {
        private static PendingCheck failed() {
            return new PendingCheck(false, null, 0L);
        }
    }

    /**
     * Normalises captured command output. It trims, strips one pair of surrounding double quotes,
     * collapses whitespace, and spaces out the two evolution names. For example, the captured text
     * "CalamitousShrine" in quotes becomes Calamitous Shrine.
     */
    private record Technique(String name) {
        private static Technique from(String raw) {
            String value = raw == null ? "" : raw.trim();

            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1).trim();
            }

            value = value.replaceAll("\\s+", " ");

            if (value.equalsIgnoreCase("CalamitousShrine")) {
                return new Technique("Calamitous Shrine");
            }

            if (value.equalsIgnoreCase("SoulShrine")) {
                return new Technique("Soul Shrine");
            }

            return new Technique(value);
        }

        /**
         * Several spellings count as no technique: empty, a literal pair of double quotes, N/A,
         * None or null, with case ignored for the words.
         */
        private boolean isMissing() {
            return name.isEmpty()
                || name.equals("\"\"")
                || name.equalsIgnoreCase("N/A")
                || name.equalsIgnoreCase("None")
                || name.equalsIgnoreCase("null");
        }

        /**
         * Two missing techniques match even if spelled differently, for example None and N/A.
         * Otherwise only the letters and digits are compared, with case ignored.
         */
        private boolean sameAs(Technique other) {
            if (other == null) {
                return false;
            }

            if (isMissing() && other.isMissing()) {
                return true;
            }

            return normalizedKey().equals(other.normalizedKey());
        }

        private String display() {
            if (isMissing()) {
                return "no CT";
            }

            String alias = displayAlias(normalizedKey());
            if (alias != null) {
                return alias;
            }

            return prettifyName(name);
        }

        /**
         * Chooses the write command from the normalised key. Missing becomes SetTechnique None,
         * the two shrine evolutions use SetTechniqueEvolution, and known built-ins use their exact
         * literal. Anything else goes through Addon SetTechnique with the stored name unchanged.
         * For example, "Boogie Woogie" has the key boogiewoogie and writes BoogieWoogie.
         */
        private String command() {
            String target = "@s";

            if (isMissing()) {
                return "cursedfate SetTechnique None " + target;
            }

            String key = normalizedKey();

            if (key.equals("calamitousshrine")) {
                return "cursedfate SetTechniqueEvolution CalamitousShrine " + target;
            }

            if (key.equals("soulshrine")) {
                return "cursedfate SetTechniqueEvolution SoulShrine " + target;
            }

            String builtIn = builtInCommandLiteral(key);
            if (builtIn != null) {
                return "cursedfate SetTechnique " + builtIn + " " + target;
            }

            return "cursedfate Addon SetTechnique " + target + " " + name;
        }

        /**
         * Keeps only ASCII letters and digits, lowercased. For example, "G-Warstaff" gives
         * gwarstaff.
         */
        private String normalizedKey() {
            return name.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        }

        /**
         * Returns the exact literal the built-in SetTechnique command is given. Both woggieboggie
         * and boogiewoogie map to BoogieWoogie, and null sends command() to the addon form.
         */
        private static String builtInCommandLiteral(String key) {
            return switch (key) {
                case "limitless" -> "LimitLess";
                case "shrine" -> "Shrine";
                case "boogiewoogie", "woggieboggie" -> "BoogieWoogie";
                case "privatepurelovetrain" -> "PrivatePureLoveTrain";
                case "vessel" -> "Vessel";
                case "puppetmanipulation" -> "PuppetManipulation";
                case "cursedpartners" -> "CursedPartners";
                case "heavenlyrestriction" -> "HeavenlyRestriction";
                case "starrage" -> "StarRage";
                case "disasterflames" -> "DisasterFlames";
                case "bloodmanipulation" -> "BloodManipulation";
                default -> null;
            };
        }

        /**
         * Maps normalised keys to display names. A null result makes display fall back to
         * prettifyName on the raw name.
         */
        private static String displayAlias(String key) {
            return switch (key) {
                case "limitless" -> "Limitless";
                case "unsealedlimitless" -> "Unsealed Limitless";
                case "shrine" -> "Shrine";
                case "woggieboggie", "boogiewoogie" -> "Boogie Woogie";
                case "privatepurelovetrain" -> "Private Pure Love Train";
                case "vessel" -> "Vessel";
                case "puppetmanipulation" -> "Puppet Manipulation";
                case "cursedpartners" -> "Cursed Partners";
                case "heavenlyrestriction" -> "Heavenly Restriction";
                case "starrage" -> "Star Rage";
                case "disasterflames" -> "Disaster Flames";
                case "bloodmanipulation" -> "Blood Manipulation";
                case "soulshrine" -> "Soul Shrine";
                case "calamitousshrine" -> "Calamitous Shrine";

                case "bookworm" -> "Bookworm";
                case "gwarstaff" -> "G-Warstaff";
                case "cursedspeech" -> "Cursed Speech";
                case "disasterplants" -> "Disaster Plants";
                case "harmonyandchaos" -> "Harmony and Chaos";
                case "loudcloud" -> "Loud Cloud";
                case "maliceandlight" -> "Malice and Light";
                case "angel" -> "Angel";
                case "antigravitysystem" -> "Antigravity System";
                case "mythicalamberbeast" -> "Mythical Amber Beast";
                case "blackbirdmanipulation" -> "Black Bird Manipulation";
                case "bombdevil" -> "Bomb Devil";
                case "witherrose" -> "Wither Rose";
                case "deadlysentencing" -> "Deadly Sentencing";
                case "projectionsorcery" -> "Projection Sorcery";
                case "iceformation" -> "Ice Formation";
                case "loverendezvous" -> "Love Rendezvous";
                case "thestrongestofalltimes" -> "The Strongest of All Times";
                case "ratio" -> "Ratio";
                case "soloforbiddenarea" -> "Solo Forbidden Area";
                case "miracles" -> "Miracles";
                case "strawdoll" -> "Straw Doll";

                default -> null;
            };
        }

        /**
         * Turns separators into spaces and splits camel case. For example, "my_customTechnique"
         * becomes "my custom Technique", and "HTMLParser" becomes "HTML Parser" through the second
         * pattern.
         */
        private static String prettifyName(String value) {
            String clean = value == null ? "" : value.trim();
            clean = clean.replace('_', ' ').replace('-', ' ');
            clean = clean.replaceAll("\\s+", " ");

            if (clean.isEmpty()) {
                return clean;
            }

            clean = clean.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
            clean = clean.replaceAll("(?<=[A-Z])(?=[A-Z][a-z])", " ");
            clean = clean.replaceAll("\\s+", " ");

            return clean.trim();
        }
    }
}
