// Stand-in for the Forge server's start, for the Technique Swapper stand-in host: it starts the
// stand-in server with the Cursed Fate stand-in, loads the mod named by META-INF/mods.toml, and
// reads one action a line from standard input, acting as the players.
package net.minecraft.server;

import cursedfate.CursedfateMod;
import cursedfate.network.CursedfateModVariables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;

public class Console {
    private final MinecraftServer server;

    private Console(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Starts the server with Cursed Fate, creates the @Mod class whose id is the modId of the
     * [[mods]] entry in META-INF/mods.toml, then registers the commands.
     */
    public static Console start(String modClassName, PrintStream output) throws ReflectiveOperationException, IOException {
        MinecraftServer server = new MinecraftServer(output);
        MinecraftForge.EVENT_BUS.register(new CursedfateMod());

        String modId = modId();
        Class<?> modClass = Class.forName(modClassName);
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null || !mod.value().equals(modId)) {
            throw new IllegalStateException(modClassName + " is not the @Mod class of " + modId + ", the modId in META-INF/mods.toml");
        }
        // Forge finds @Mod classes by scanning; here the one named class must carry the first
        // [[mods]] modId and is built by its public no-argument constructor.
        modClass.getConstructor().newInstance();

        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().getDispatcher()));
        return new Console(server);
    }

    private static String modId() throws IOException {
        try (InputStream in = Console.class.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
            if (in == null) {
                throw new IllegalStateException("No META-INF/mods.toml on the class path");
            }

            String section = "";
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                if (line.startsWith("[")) {
                    section = line;
                } else if (section.equals("[[mods]]") && line.matches("modId\\s*=.*")) {
                    return line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
                }
            }
        }

        throw new IllegalStateException("META-INF/mods.toml has no [[mods]] entry with a modId");
    }

    /**
     * join NAME [TECHNIQUE] [LEVEL] [XP] [REWORKED_XP], leave NAME, kill KILLER|- VICTIM,
     * respawn NAME, tick [N], op NAME, or NAME /COMMAND.
     */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");

        try {
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> join(words);
                case "leave" -> server.leave(player(words[1]));
                case "kill" -> {
                    ServerPlayer killer = words[1].equals("-") ? null : player(words[1]);
                    ServerPlayer victim = player(words[2]);
                    // Minecraft fires LivingDeathEvent from the entity's own death; here the
                    // console sets health to 0 and posts the event itself.
                    victim.setHealth(0.0F);
                    MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(killer)));
                }
                case "respawn" -> {
                    ServerPlayer player = player(words[1]);
                    // Minecraft respawns a player as a new ServerPlayer and copies data over; here
                    // the same object, with its attached capabilities, is kept and healed to 20.
                    player.setHealth(20.0F);
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
                }
                case "tick" -> {
                    for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                        server.tick();
                    }
                }
                case "op" -> player(words[1]).setPermissionLevel(4);
                default -> {
                    ServerPlayer player = player(words[0]);
                    String command = line.trim().substring(words[0].length()).trim();
                    if (!command.startsWith("/")) {
                        throw new IllegalArgumentException("Unknown action: " + words[0]);
                    }
                    server.m_129892_().m_230957_(player.createCommandSourceStack(), command);
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.print("? Can't read '" + line.trim() + "': " + e.getMessage());
        }
    }

    private void join(String[] words) {
        if (server.m_6846_().getPlayerByName(words[1]) != null) {
            throw new IllegalArgumentException(words[1] + " is already online");
        }

        double[] mastery = new double[3];
        for (int i = 0; i < mastery.length; i++) {
            mastery[i] = words.length > 3 + i ? Double.parseDouble(words[3 + i]) : 0.0D;
        }

        // The variables are filled only after PlayerLoggedInEvent has been posted, so login
        // listeners see defaults; Minecraft loads saved player data before that event.
        server.join(words[1]).getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
            variables.Technique = words.length > 2 ? words[2] : "None";
            variables.InnateMastery = mastery[0];
            variables.InnateMasteryXp = mastery[1];
            variables.InnateXPReworked = mastery[2];
        });
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("Unknown player: " + name);
        }
        return player;
    }

    public static void main(String[] args) throws IOException {
        Console console;
        try {
            console = start(args[0], System.out);
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.err.println("The mod could not be loaded: " + e);
            System.exit(1);
            return;
        }

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            console.handle(line);
        }
    }
}
