// Stand-in for Minecraft's BlockPos, for the Technique Swapper stand-in host.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
