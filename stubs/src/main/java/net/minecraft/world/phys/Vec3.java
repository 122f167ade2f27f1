// Stand-in for Minecraft's Vec3, for the Technique Swapper stand-in host.
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
}
