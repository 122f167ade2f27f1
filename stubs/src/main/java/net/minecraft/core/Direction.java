// Stand-in for Minecraft's Direction, for the Technique Swapper stand-in host.
package net.minecraft.core;

public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST
}
