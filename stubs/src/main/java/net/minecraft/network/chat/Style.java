// Stand-in for Minecraft's Style, for the Technique Swapper stand-in host: immutable, each with*
// member gives a changed copy.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(
    ChatFormatting color,
    Boolean bold,
    Boolean underlined,
    ClickEvent clickEvent,
    HoverEvent hoverEvent
) {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    public Style m_131140_(ChatFormatting newColor) {
        return new Style(newColor, bold, underlined, clickEvent, hoverEvent);
    }

    public Style m_131136_(Boolean newBold) {
        return new Style(color, newBold, underlined, clickEvent, hoverEvent);
    }

    public Style m_131162_(Boolean newUnderlined) {
        return new Style(color, bold, newUnderlined, clickEvent, hoverEvent);
    }

    public Style m_131142_(ClickEvent newClickEvent) {
        return new Style(color, bold, underlined, newClickEvent, hoverEvent);
    }

    public Style m_131144_(HoverEvent newHoverEvent) {
        return new Style(color, bold, underlined, clickEvent, newHoverEvent);
    }
}
