// Stand-in for Minecraft's MappedRegistry: the registry implementation, entries kept in registration order.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import com.mojang.serialization.Lifecycle;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new HashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
    private @Nullable Runnable bootstrap;

    /**
     * The lifecycle argument is ignored in this stub, while Minecraft's registry stores it as the
     * registry's lifecycle.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        this(key, (Runnable) null);
    }

    /**
     * The bootstrap runs once, before the first lookup, so that the class declaring the
     * registry's built-in entries (Blocks, Items...) is loaded however the registry is reached.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable Runnable bootstrap) {
        this.key = key;
        this.bootstrap = bootstrap;
    }

    protected final void ensureBootstrapped() {
        Runnable run = bootstrap;
        if (run != null) {
            bootstrap = null;
            run.run();
        }
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value, RegistrationInfo info) {
        if (byLocation.containsKey(entryKey.location())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        Holder.Reference<T> existing = byValue.get(value);
        if (existing != null && existing.unwrapKey().isPresent()) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = existing != null ? existing : new Holder.Reference<>(entryKey, value);
        ref.bindKey(entryKey);
        ref.bindValue(value);
        byValue.put(value, ref);
        toId.put(value, byId.size());
        byId.add(ref);
        byLocation.put(entryKey.location(), ref);
        byKey.put(entryKey, ref);
        return ref;
    }

    /** The holder a value gets before it is registered; registering the value binds it. */
    public Holder.Reference<T> createIntrusiveHolder(T value) {
        return byValue.computeIfAbsent(value, v -> new Holder.Reference<>(null, v));
    }

    @Override
    public @Nullable ResourceLocation getKey(T value) {
        ensureBootstrapped();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.unwrapKey().map(ResourceKey::location).orElse(null);
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ensureBootstrapped();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : ref.unwrapKey();
    }

    @Override
    public int getId(@Nullable T value) {
        ensureBootstrapped();
        Integer id = value == null ? null : toId.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public @Nullable T byId(int id) {
        ensureBootstrapped();
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override
    public @Nullable T get(@Nullable ResourceKey<T> entryKey) {
        ensureBootstrapped();
        Holder.Reference<T> ref = entryKey == null ? null : byKey.get(entryKey);
        return ref == null ? null : ref.value();
    }

    @Override
    public @Nullable T get(@Nullable ResourceLocation name) {
        ensureBootstrapped();
        Holder.Reference<T> ref = name == null ? null : byLocation.get(name);
        return ref == null ? null : ref.value();
    }

    @Override
    public Optional<T> getOptional(@Nullable ResourceLocation name) {
        ensureBootstrapped();
        return Optional.ofNullable(name == null ? null : byLocation.get(name)).map(Holder.Reference::value);
    }

    @Override
    public Optional<T> getOptional(@Nullable ResourceKey<T> entryKey) {
        ensureBootstrapped();
        return Optional.ofNullable(entryKey == null ? null : byKey.get(entryKey)).map(Holder.Reference::value);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        ensureBootstrapped();
        Set<ResourceLocation> keys = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byId) keys.add(ref.key().location());
        return Collections.unmodifiableSet(keys);
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        ensureBootstrapped();
        Set<Map.Entry<ResourceKey<T>, T>> entries = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byId) entries.add(new AbstractMap.SimpleImmutableEntry<>(ref.key(), ref.value()));
        return Collections.unmodifiableSet(entries);
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        ensureBootstrapped();
        Set<ResourceKey<T>> keys = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byId) keys.add(ref.key());
        return Collections.unmodifiableSet(keys);
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        ensureBootstrapped();
        return byLocation.containsKey(name);
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) {
        ensureBootstrapped();
        return byKey.containsKey(entryKey);
    }

    @Override
    public int size() {
        ensureBootstrapped();
        return byId.size();
    }

    @Override
    public Stream<T> stream() {
        ensureBootstrapped();
        return List.copyOf(byId).stream().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        ensureBootstrapped();
        return Optional.ofNullable(byKey.get(entryKey));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation location) {
        ensureBootstrapped();
        return Optional.ofNullable(byLocation.get(location));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        ensureBootstrapped();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null && ref.isBound() ? ref : Holder.direct(value);
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        ensureBootstrapped();
        return tags.getOrDefault(tag, List.of());
    }

    @Override
    public Stream<TagKey<T>> getTagNames() {
        return List.copyOf(tags.keySet()).stream();
    }

    @Override
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> tagMap) {
        ensureBootstrapped();
        tags.clear();
        Map<Holder.Reference<T>, Set<TagKey<T>>> byHolder = new IdentityHashMap<>();
        for (Holder.Reference<T> ref : byValue.values()) byHolder.put(ref, new HashSet<>());
        tagMap.forEach((tag, holders) -> {
            tags.put(tag, List.copyOf(holders));
            for (Holder<T> holder : holders) {
                if (holder instanceof Holder.Reference<T> ref) byHolder.computeIfAbsent(ref, r -> new HashSet<>()).add(tag);
            }
        });
        byHolder.forEach(Holder.Reference::bindTags);
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return self.key;
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                self.ensureBootstrapped();
                return List.copyOf(self.byId).stream();
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
                return self.getHolder(entryKey);
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}
