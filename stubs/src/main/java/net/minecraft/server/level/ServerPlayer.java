// Stand-in for Minecraft's ServerPlayer, for the Technique Swapper stand-in host: a player on the
// server, whose messages the server writes to its output, one line each, after the player's name.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    private int permissionLevel;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /**
     * The source of a command that this player types.
     */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(
            this,
            m_20182_(),
            m_20155_(),
            m_284548_(),
            permissionLevel,
            m_6302_(),
            m_5446_(),
            m_20194_(),
            this
        );
    }

    @Override
    public void m_213846_(Component message) {
        m_20194_().print(m_6302_() + ": " + message.getString());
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
        return true;
    }
}
