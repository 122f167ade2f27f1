// Stand-in for Minecraft's ChatFormatting, for the Technique Swapper stand-in host: the colours the
// mod uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA,
    GOLD,
    GRAY,
    GREEN,
    LIGHT_PURPLE,
    RED,
    YELLOW
}
