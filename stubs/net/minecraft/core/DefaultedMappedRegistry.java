// Stand-in for Minecraft's DefaultedMappedRegistry: unknown ids give the default entry (e.g. minecraft:air).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        this(defaultKey, key, null);
    }

    /**
     * The bootstrap Runnable is this stub's own; Minecraft's constructor takes a Lifecycle and an
     * intrusive-holders flag instead.
     */
    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key, @Nullable Runnable bootstrap) {
        super(key, bootstrap);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    private @Nullable T defaultValue() {
        return super.get(defaultKey);
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation key = super.getKey(value);
        return key == null ? defaultKey : key;
    }

    @Override
    public T get(@Nullable ResourceLocation name) {
        T value = super.get(name);
        return value == null ? defaultValue() : value;
    }

    @Override
    public T get(@Nullable ResourceKey<T> key) {
        T value = super.get(key);
        return value == null ? defaultValue() : value;
    }

    @Override
    public int getId(@Nullable T value) {
        int id = super.getId(value);
        return id == -1 ? super.getId(defaultValue()) : id;
    }

    @Override
    public T byId(int id) {
        T value = super.byId(id);
        return value == null ? defaultValue() : value;
    }

    @Override
    public Optional<T> getOptional(@Nullable ResourceLocation name) {
        return super.getOptional(name);
    }

    @Override
    public ResourceLocation getDefaultKey() {
        return defaultKey;
    }
}
