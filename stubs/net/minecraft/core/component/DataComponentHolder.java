// Stand-in for Minecraft's DataComponentHolder: something that has data components (an ItemStack).
package net.minecraft.core.component;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public interface DataComponentHolder {
    DataComponentMap getComponents();

    default <T> @Nullable T get(DataComponentType<? extends T> type) {
        return getComponents().get(type);
    }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        return getComponents().getOrDefault(type, defaultValue);
    }

    default boolean has(DataComponentType<?> type) {
        return getComponents().has(type);
    }

    // NeoForge's overloads that take a supplier of the type (a DeferredHolder).

    default <T> @Nullable T get(Supplier<? extends DataComponentType<? extends T>> type) {
        return get(type.get());
    }

    default <T> T getOrDefault(Supplier<? extends DataComponentType<? extends T>> type, T defaultValue) {
        return getOrDefault(type.get(), defaultValue);
    }

    default boolean has(Supplier<? extends DataComponentType<?>> type) {
        return has(type.get());
    }
}
