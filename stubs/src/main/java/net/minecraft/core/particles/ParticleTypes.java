// Stand-in for Minecraft's ParticleTypes, for the Technique Swapper stand-in host: the two particles
// the mod shows, each named by its field.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleOptions f_123771_ = new ParticleOptions("f_123771_");
    public static final ParticleOptions f_123762_ = new ParticleOptions("f_123762_");

    private ParticleTypes() {
    }
}
