// Stand-in for Forge's NonNullConsumer, for the Technique Swapper stand-in host.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullConsumer<T> {
    void accept(T value);
}
