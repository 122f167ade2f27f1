// Stand-in for Minecraft's Vec2, for the Technique Swapper stand-in host.
package net.minecraft.world.phys;

public record Vec2(float x, float y) {
}
