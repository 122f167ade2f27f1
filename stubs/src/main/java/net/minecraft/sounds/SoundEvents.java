// Stand-in for Minecraft's SoundEvents, for the Technique Swapper stand-in host: the two sounds the
// mod plays, each named by its field.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent f_12275_ = new SoundEvent("f_12275_");
    public static final SoundEvent f_12507_ = new SoundEvent("f_12507_");

    private SoundEvents() {
    }
}
