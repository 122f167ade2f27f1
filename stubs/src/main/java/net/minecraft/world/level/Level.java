// Stand-in for Minecraft's Level, for the Technique Swapper stand-in host.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

public abstract class Level {
    /**
     * False on the server.
     */
    public abstract boolean m_5776_();

    /**
     * Plays a sound at a position for everyone near it but the given player (null: everyone).
     */
    public abstract void m_5594_(
        Player except,
        BlockPos pos,
        SoundEvent sound,
        SoundSource source,
        float volume,
        float pitch
    );
}
