// Stand-in for Minecraft's ServerLevel, for the Technique Swapper stand-in host: a level with a game
// clock and game rules, whose particles and sounds the server writes to its output.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final GameRules gameRules = new GameRules();
    private long gameTime;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public long m_46467_() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    @Override
    public boolean m_5776_() {
        return false;
    }

    public void m_8767_(
        ParticleOptions particle,
        double x,
        double y,
        double z,
        int count,
        double spreadX,
        double spreadY,
        double spreadZ,
        double speed
    ) {
        // Spread and speed are ignored and nothing is returned, unlike Minecraft's, which returns
        // how many players got them.
        server.print("* particles " + particle.name() + " x" + count + " at " + x + " " + y + " " + z);
    }

    @Override
    public void m_5594_(
        Player except,
        BlockPos pos,
        SoundEvent sound,
        SoundSource source,
        float volume,
        float pitch
    ) {
        // The excluded player and the sound source are ignored.
        server.print("* sound " + sound.name() + " volume " + volume + " pitch " + pitch
            + " at " + pos.x() + " " + pos.y() + " " + pos.z());
    }
}
