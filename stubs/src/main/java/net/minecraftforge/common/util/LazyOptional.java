// Stand-in for Forge's LazyOptional, for the Technique Swapper stand-in host.
package net.minecraftforge.common.util;

public final class LazyOptional<T> {
    private final T value;

    private LazyOptional(T value) {
        this.value = value;
    }

    public static <T> LazyOptional<T> ofNullable(T value) {
        return new LazyOptional<>(value);
    }

    public void ifPresent(NonNullConsumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }
}
