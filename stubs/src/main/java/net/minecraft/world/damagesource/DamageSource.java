// Stand-in for Minecraft's DamageSource, for the Technique Swapper stand-in host.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity attacker;

    /**
     * A null attacker is a death that no entity caused.
     */
    public DamageSource(Entity attacker) {
        this.attacker = attacker;
    }

    public Entity m_7639_() {
        return attacker;
    }
}
