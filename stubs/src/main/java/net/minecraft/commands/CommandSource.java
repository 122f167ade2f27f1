// Stand-in for Minecraft's CommandSource, for the Technique Swapper stand-in host: who receives a
// command's messages.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void m_213846_(Component message);

    /**
     * Whether success messages reach this source.
     */
    boolean m_6999_();

    /**
     * Whether failure messages reach this source.
     */
    boolean m_7028_();

    /**
     * Whether a broadcast success also reaches the operators and the server log.
     */
    boolean m_6102_();
}
