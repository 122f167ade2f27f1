// Stand-in for Minecraft's SoundSource, for the Technique Swapper stand-in host.
package net.minecraft.sounds;

public enum SoundSource {
    PLAYERS
}
