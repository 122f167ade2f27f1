// Stand-in for Cursed Fate, for the Technique Swapper stand-in host: its player variables on every
// player that logs in, and the cursedfate commands that the mod runs.
package cursedfate;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import cursedfate.network.CursedfateModVariables;
import cursedfate.network.CursedfateModVariables.PlayerVariables;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class CursedfateMod {
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Attaches fresh variables when a player logs in, unlike Forge, where capabilities are
        // attached through AttachCapabilitiesEvent as the entity is created.
        event.getEntity().attachCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, new PlayerVariables());
    }

    /**
     * cursedfate Datapack ReturnAndPrint <target> <variable>, SetTechnique <name> <target>,
     * SetTechniqueEvolution <name> <target> and Addon SetTechnique <target> <name...>. A target is
     * @s, the entity running the command, or a player's name.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("cursedfate")
                .then(Commands.m_82127_("Datapack").then(Commands.m_82127_("ReturnAndPrint").then(
                    word("target").then(word("variable").executes(CursedfateMod::returnAndPrint))
                )))
                .then(Commands.m_82127_("SetTechnique").then(
                    word("name").then(word("target").executes(CursedfateMod::setTechnique))
                ))
                .then(Commands.m_82127_("SetTechniqueEvolution").then(
                    word("name").then(word("target").executes(CursedfateMod::setTechnique))
                ))
                .then(Commands.m_82127_("Addon").then(Commands.m_82127_("SetTechnique").then(
                    word("target").then(
                        RequiredArgumentBuilder.<CommandSourceStack>argument("name", StringArgumentType.greedyString())
                            .executes(CursedfateMod::setTechnique)
                    )
                )))
        );
    }

    private static RequiredArgumentBuilder<CommandSourceStack> word(String name) {
        return RequiredArgumentBuilder.argument(name, StringArgumentType.word());
    }

    private static int returnAndPrint(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        PlayerVariables variables = variables(target(context));
        String variable = StringArgumentType.getString(context, "variable");

        String value = switch (variable) {
            case "Technique" -> variables.Technique;
            case "InnateMastery" -> Double.toString(variables.InnateMastery);
            case "InnateMasteryXp" -> Double.toString(variables.InnateMasteryXp);
            case "InnateXPReworked" -> Double.toString(variables.InnateXPReworked);
            default -> throw new CommandSyntaxException("Unknown variable: " + variable);
        };

        context.getSource().m_288197_(() -> Component.m_237113_(value), false);
        return 1;
    }

    /**
     * Stores the technique as given. A new technique starts unmastered.
     */
    private static int setTechnique(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = target(context);
        PlayerVariables variables = variables(player);
        String technique = StringArgumentType.getString(context, "name");

        variables.Technique = technique;
        variables.InnateMastery = 0.0D;
        variables.InnateMasteryXp = 0.0D;
        variables.InnateXPReworked = 0.0D;
        variables.syncPlayerVariables(player);

        context.getSource().m_288197_(() -> Component.m_237113_("Technique set to " + technique), true);
        return 1;
    }

    private static ServerPlayer target(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String target = StringArgumentType.getString(context, "target");
        ServerPlayer player = target.equals("@s")
            ? context.getSource().m_81375_()
            : context.getSource().m_81377_().m_6846_().getPlayerByName(target);

        if (player == null) {
            throw new CommandSyntaxException("No player was found");
        }

        return player;
    }

    private static PlayerVariables variables(ServerPlayer player) throws CommandSyntaxException {
        PlayerVariables[] found = new PlayerVariables[1];
        player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(value -> found[0] = value);

        if (found[0] == null) {
            throw new CommandSyntaxException("No Cursed Fate data for " + player.m_6302_());
        }

        return found[0];
    }
}
