// Stand-in for Minecraft's GameRules, for the Technique Swapper stand-in host: integer rules, each
// with its default, held per level.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public enum Category {
        PLAYER
    }

    public record Key<T>(String id, Category category, Supplier<T> type) {
    }

    public static class IntegerValue {
        private int value;

        private IntegerValue(int value) {
            this.value = value;
        }

        /**
         * The rule's type: each level starts with this default.
         */
        public static Supplier<IntegerValue> m_46312_(int defaultValue) {
            return () -> new IntegerValue(defaultValue);
        }

        public void m_151489_(int newValue, MinecraftServer server) {
            value = newValue;
        }
    }

    private final Map<Key<?>, Object> values = new HashMap<>();

    public static <T> Key<T> m_46189_(String id, Category category, Supplier<T> type) {
        return new Key<>(id, category, type);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_46170_(Key<T> key) {
        return (T) values.computeIfAbsent(key, rule -> rule.type().get());
    }

    public int m_46215_(Key<IntegerValue> key) {
        return m_46170_(key).value;
    }
}
