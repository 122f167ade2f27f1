// Stand-in for Minecraft's SoundEvent, for the Technique Swapper stand-in host: a sound known by its
// name.
package net.minecraft.sounds;

public record SoundEvent(String name) {
}
