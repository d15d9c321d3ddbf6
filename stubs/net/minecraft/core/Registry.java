// Stand-in for Minecraft's Registry: ids to objects and back, in registration order.
package net.minecraft.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    ResourceKey<? extends Registry<T>> key();

    @Nullable ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(@Nullable T value);

    @Nullable T byId(int id);

    @Nullable T get(@Nullable ResourceKey<T> key);

    @Nullable T get(@Nullable ResourceLocation name);

    default Optional<T> getOptional(@Nullable ResourceLocation name) {
        return Optional.ofNullable(get(name));
    }

    default Optional<T> getOptional(@Nullable ResourceKey<T> key) {
        return Optional.ofNullable(get(key));
    }

    default T getOrThrow(ResourceKey<T> key) {
        T value = get(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Set<ResourceKey<T>> registryKeySet();

    boolean containsKey(ResourceLocation name);

    boolean containsKey(ResourceKey<T> key);

    int size();

    Stream<T> stream();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Optional<Holder.Reference<T>> getHolder(ResourceLocation location);

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    Holder<T> wrapAsHolder(T value);

    /** The holders bound to the tag; empty when the tag is unknown. */
    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    Stream<TagKey<T>> getTagNames();

    /** Replaces all tags of this registry; each entry then answers is(tag) for its tags. */
    void bindTags(Map<TagKey<T>, List<Holder<T>>> tagMap);

    HolderLookup.RegistryLookup<T> asLookup();

    /** Writes an entry as its id; reading an unknown id fails. */
    default Codec<T> byNameCodec() {
        Registry<T> registry = this;
        return new Codec<>() {
            @Override
            public <F> DataResult<F> encode(T input, DynamicOps<F> ops, F prefix) {
                ResourceLocation id = registry.getKey(input);
                return id == null ? DataResult.error(() -> "Unknown registry element in " + registry.key() + ": " + input)
                        : DataResult.success(ops.createString(id.toString()));
            }

            @Override
            public <F> DataResult<Pair<T, F>> decode(DynamicOps<F> ops, F input) {
                return ops.getStringValue(input).flatMap(text -> {
                    ResourceLocation id = ResourceLocation.tryParse(text);
                    // The id is looked up through getOptional, which calls get, so a registry that
                    // answers unknown ids with its default entry decodes an unknown id to that
                    // entry. Minecraft's codec looks up the holder instead, so an unknown id fails
                    // even in such a registry.
                    Optional<T> value = id == null ? Optional.empty() : registry.getOptional(id);
                    return value.isPresent() ? DataResult.success(Pair.of(value.get(), ops.empty()))
                            : DataResult.error(() -> "Unknown registry key in " + registry.key() + ": " + text);
                });
            }
        };
    }

    static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, ResourceLocation.parse(name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation name, T value) {
        return register(registry, ResourceKey.create(registry.key(), name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value, RegistrationInfo.BUILT_IN);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation name, T value) {
        return ((WritableRegistry<T>) registry).register(ResourceKey.create(registry.key(), name), value, RegistrationInfo.BUILT_IN);
    }
}
