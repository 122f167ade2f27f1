// Stand-in for Minecraft's ClickEvent, for the Technique Swapper stand-in host.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action {
        RUN_COMMAND
    }
}
