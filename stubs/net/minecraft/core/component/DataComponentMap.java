// Stand-in for Minecraft's DataComponentMap: data component values by type.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    DataComponentMap EMPTY = new Builder.SimpleMap(Map.of());

    /** A map from component id to the value its type's codec wrote; components that are not saved are left out. */
    Codec<DataComponentMap> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(DataComponentMap input, DynamicOps<T> ops, T prefix) {
            T map = ops.emptyMap();
            for (TypedDataComponent<?> component : input) {
                DataResult<T> r = encodeOne(component, ops);
                if (r == null) continue;
                if (r.isError()) return r;
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(component.type());
                if (id == null) return DataResult.error(() -> "Unregistered component " + component.type());
                DataResult<T> merged = ops.mergeToMap(map, ops.createString(id.toString()), r.getOrThrow());
                if (merged.isError()) return merged;
                map = merged.getOrThrow();
            }
            return DataResult.success(map);
        }

        @Override
        public <T> DataResult<Pair<DataComponentMap, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Builder builder = builder();
                for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                    DataResult<String> key = ops.getStringValue(entry.getFirst());
                    if (key.isError()) return DataResult.error(() -> "Component key is not a string");
                    ResourceLocation id = ResourceLocation.tryParse(key.getOrThrow());
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                    if (type == null) return DataResult.error(() -> "No component with type: '" + key.getOrThrow() + "'");
                    DataResult<String> error = decodeOne(builder, type, ops, entry.getSecond());
                    if (error != null) return DataResult.error(() -> error.errorMessage().orElse(""));
                }
                return DataResult.success(Pair.of(builder.build(), ops.empty()));
            });
        }
    };

    private static <C, T> @Nullable DataResult<T> encodeOne(TypedDataComponent<C> component, DynamicOps<T> ops) {
        Codec<C> codec = component.type().codec();
        return codec == null ? null : codec.encodeStart(ops, component.value());
    }

    /** Sets the decoded value in the builder; gives the failed result, or null when it worked. */
    private static <C, T> @Nullable DataResult<String> decodeOne(Builder builder, DataComponentType<C> type, DynamicOps<T> ops, T value) {
        Codec<C> codec = type.codec();
        if (codec == null) return DataResult.error(() -> type + " is not a persistent component");
        DataResult<C> r = codec.parse(ops, value);
        if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
        builder.set(type, r.getOrThrow());
        return null;
    }

    <T> @Nullable T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    default int size() {
        return keySet().size();
    }

    default boolean isEmpty() {
        return size() == 0;
    }

    @Override
    default Iterator<TypedDataComponent<?>> iterator() {
        List<TypedDataComponent<?>> out = new ArrayList<>();
        for (DataComponentType<?> type : keySet()) out.add(typed(this, type));
        return out.iterator();
    }

    private static <T> TypedDataComponent<T> typed(DataComponentMap map, DataComponentType<T> type) {
        return new TypedDataComponent<>(type, map.get(type));
    }

    static Builder builder() {
        return new Builder();
    }

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();

        /** Sets a value; a null value takes the type out. */
        public <T> Builder set(DataComponentType<T> type, @Nullable T value) {
            if (value != null) map.put(type, value);
            else map.remove(type);
            return this;
        }

        public Builder addAll(DataComponentMap components) {
            for (TypedDataComponent<?> component : components) map.put(component.type(), component.value());
            return this;
        }

        public DataComponentMap build() {
            return new SimpleMap(new LinkedHashMap<>(map));
        }

        record SimpleMap(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
            @Override
            @SuppressWarnings("unchecked")
            public <T> @Nullable T get(DataComponentType<? extends T> type) {
                return (T) map.get(type);
            }

            @Override
            public Set<DataComponentType<?>> keySet() {
                return Collections.unmodifiableSet(map.keySet());
            }

            @Override
            public String toString() {
                return map.toString();
            }
        }
    }
}
