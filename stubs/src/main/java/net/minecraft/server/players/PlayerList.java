// Stand-in for Minecraft's PlayerList, for the Technique Swapper stand-in host: the players online.
package net.minecraft.server.players;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    /**
     * The online player with this UUID, or null.
     */
    public ServerPlayer m_11259_(UUID id) {
        return players.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.values().stream()
            .filter(player -> player.m_36316_().getName().equals(name))
            .findFirst()
            .orElse(null);
    }

    public Collection<ServerPlayer> getPlayers() {
        return players.values();
    }

    public void add(ServerPlayer player) {
        players.put(player.m_20148_(), player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player.m_20148_());
    }
}
