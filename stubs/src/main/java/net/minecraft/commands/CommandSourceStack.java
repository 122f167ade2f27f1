// Stand-in for Minecraft's CommandSourceStack, for the Technique Swapper stand-in host: who runs a
// command, where, and with what permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class CommandSourceStack {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final CommandSource source;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;

    /**
     * Position, rotation and display name are dropped here; Minecraft's stack keeps them.
     */
    public CommandSourceStack(
        CommandSource source,
        Vec3 position,
        Vec2 rotation,
        ServerLevel level,
        int permissionLevel,
        String textName,
        Component displayName,
        MinecraftServer server,
        Entity entity
    ) {
        this.source = source;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }

        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    /**
     * Sends a success message to the source. A broadcast also goes to the other operators online
     * and to the server log.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        if (source.m_6999_()) {
            source.m_213846_(message.get());
        }

        if (broadcast && source.m_6102_()) {
            Component notice = Component.m_237113_("[" + textName + ": " + message.get().getString() + "]");

            server.m_6846_().getPlayers().stream()
                .filter(player -> player != entity && player.getPermissionLevel() >= 2)
                .forEach(player -> player.m_213846_(notice));

            LOGGER.info("{}", notice.getString());
        }
    }

    /**
     * Adds no red styling, unlike Minecraft.
     */
    public void sendFailure(Component message) {
        if (source.m_7028_()) {
            source.m_213846_(message);
        }
    }
}
