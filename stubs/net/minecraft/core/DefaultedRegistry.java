// Stand-in for Minecraft's DefaultedRegistry: a registry that answers unknown ids with its default entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface DefaultedRegistry<T> extends Registry<T> {
    /** The default entry's id when the value is not registered. */
    @Override
    ResourceLocation getKey(T value);

    /** The default entry when the id is not registered. */
    @Override
    T get(@Nullable ResourceLocation name);

    ResourceLocation getDefaultKey();
}
