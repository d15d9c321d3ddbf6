// Stand-in for NeoForge's RegisterEvent: posted on the mod bus once per registry, so entries are created into it.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id, Supplier<T> value) {
        if (this.registryKey.equals(registryKey)) Registry.register((Registry<T>) registry, id, value.get());
    }

    /** The registered value for a key, or null while its registry has none. */
    static @Nullable Object lookup(ResourceKey<?> key) {
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
        return registry == null || !registry.containsKey(key.location()) ? null : registry.get(key.location());
    }
}
