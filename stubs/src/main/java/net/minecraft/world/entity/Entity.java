// Stand-in for Minecraft's Entity, for the Technique Swapper stand-in host: an identity, a place in
// a level, and the data that mods attach to it.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class Entity {
    private final UUID uuid;
    private final Level level;
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();
    /**
     * Every entity stays at 0, 64, 0; this stub has no way to move it.
     */
    private final Vec3 position = new Vec3(0.0D, 64.0D, 0.0D);

    public Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.getServer() : null;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public double m_20185_() {
        return position.x();
    }

    public double m_20186_() {
        return position.y();
    }

    public double m_20189_() {
        return position.z();
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z()));
    }

    /**
     * Rotation is always 0, 0.
     */
    public Vec2 m_20155_() {
        return new Vec2(0.0F, 0.0F);
    }

    public String m_6302_() {
        return uuid.toString();
    }

    public Component m_5446_() {
        return Component.m_237113_(m_6302_());
    }

    /**
     * Minecraft attaches capabilities through AttachCapabilitiesEvent; this stub puts them on
     * directly.
     */
    public <T> void attachCapability(Capability<T> capability, T value) {
        capabilities.put(capability, value);
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        return LazyOptional.ofNullable((T) capabilities.get(capability));
    }
}
