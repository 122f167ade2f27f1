// Stand-in for Minecraft's LivingEntity, for the Technique Swapper stand-in host: an entity with
// health, dead at 0.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health = 20.0F;

    public LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public float m_21223_() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public boolean m_6084_() {
        return health > 0.0F;
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }
}
