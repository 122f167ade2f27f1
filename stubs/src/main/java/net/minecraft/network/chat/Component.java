// Stand-in for Minecraft's Component, for the Technique Swapper stand-in host: chat text.
package net.minecraft.network.chat;

public interface Component {
    /**
     * The text followed by all appended parts, in order.
     */
    String getString();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }
}
