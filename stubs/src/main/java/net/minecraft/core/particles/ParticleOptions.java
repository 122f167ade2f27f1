// Stand-in for Minecraft's ParticleOptions, for the Technique Swapper stand-in host: a particle
// known by its name.
package net.minecraft.core.particles;

public record ParticleOptions(String name) {
}
