// Stand-in for Minecraft's DataComponentPatch: the changes of a stack's components against its item's defaults.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** Set components under their id, removed ones under "!id" with an empty map. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(DataComponentPatch input, DynamicOps<T> ops, T prefix) {
            T map = ops.emptyMap();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : input.map.entrySet()) {
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                if (id == null) return DataResult.error(() -> "Unregistered component " + entry.getKey());
                DataResult<T> value;
                String key;
                if (entry.getValue().isPresent()) {
                    if (entry.getKey().codec() == null) continue;
                    value = encodeValue(entry.getKey(), entry.getValue().get(), ops);
                    key = id.toString();
                } else {
                    value = DataResult.success(ops.emptyMap());
                    key = "!" + id;
                }
                if (value.isError()) return value;
                DataResult<T> merged = ops.mergeToMap(map, ops.createString(key), value.getOrThrow());
                if (merged.isError()) return merged;
                map = merged.getOrThrow();
            }
            return DataResult.success(map);
        }

        @Override
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Builder builder = builder();
                for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                    DataResult<String> keyResult = ops.getStringValue(entry.getFirst());
                    if (keyResult.isError()) return DataResult.error(() -> "Component key is not a string");
                    String key = keyResult.getOrThrow();
                    boolean removed = key.startsWith("!");
                    ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    if (type == null) return DataResult.error(() -> "No component with type: '" + key + "'");
                    // A "!id" key is accepted here even for a type with no codec. Minecraft
                    // rejects a non-persistent type whether or not the key marks it as removed.
                    if (removed) {
                        builder.map.put(type, Optional.empty());
                    } else {
                        DataResult<?> value = decodeValue(type, ops, entry.getSecond());
                        if (value.isError()) return DataResult.error(() -> value.errorMessage().orElse(""));
                        builder.map.put(type, Optional.of(value.getOrThrow()));
                    }
                }
                return DataResult.success(Pair.of(builder.build(), ops.empty()));
            });
        }
    };

    @SuppressWarnings("unchecked")
    private static <C, T> DataResult<T> encodeValue(DataComponentType<C> type, Object value, DynamicOps<T> ops) {
        return type.codecOrThrow().encodeStart(ops, (C) value);
    }

    private static <C, T> DataResult<C> decodeValue(DataComponentType<C> type, DynamicOps<T> ops, T value) {
        Codec<C> codec = type.codec();
        return codec == null ? DataResult.error(() -> type + " is not a persistent component") : codec.parse(ops, value);
    }

    final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    /** The patched value (empty when removed), or null when the patch leaves the type alone. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) map.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableSet(map.entrySet());
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DataComponentPatch p && p.map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map));
        }
    }
}
