// Stand-in for Minecraft's PatchedDataComponentMap: an item's default components plus a stack's own changes.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public PatchedDataComponentMap(DataComponentMap prototype) {
        this(prototype, new LinkedHashMap<>());
    }

    private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Optional<?>> patch) {
        this.prototype = prototype;
        this.patch = patch;
    }

    public static PatchedDataComponentMap fromPatch(DataComponentMap prototype, DataComponentPatch patch) {
        PatchedDataComponentMap map = new PatchedDataComponentMap(prototype);
        map.applyPatch(patch);
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        Optional<?> patched = patch.get(type);
        return patched != null ? (T) patched.orElse(null) : prototype.get(type);
    }

    /** Sets a value and gives the previous one; a value equal to the item's default clears the change. */
    public <T> @Nullable T set(DataComponentType<? super T> type, @Nullable T value) {
        // The value seen through get before the call is what this method gives back. Minecraft's
        // set differs when the patch had removed the type: it gives back the item's default value,
        // not null.
        @SuppressWarnings("unchecked")
        T previous = (T) get(type);
        if (value == null) {
            remove(type);
        } else if (Objects.equals(value, prototype.get(type))) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return previous;
    }

    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        if (prototype.has(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return previous;
    }

    public void applyPatch(DataComponentPatch other) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : other.map.entrySet()) {
            Optional<?> value = entry.getValue();
            if (value.isPresent()) {
                if (Objects.equals(value.get(), prototype.get(entry.getKey()))) patch.remove(entry.getKey());
                else patch.put(entry.getKey(), value);
            } else if (prototype.has(entry.getKey())) {
                patch.put(entry.getKey(), value);
            } else {
                patch.remove(entry.getKey());
            }
        }
    }

    public DataComponentPatch asPatch() {
        return patch.isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(new LinkedHashMap<>(patch));
    }

    public boolean isPatchEmpty() {
        return patch.isEmpty();
    }

    public PatchedDataComponentMap copy() {
        return new PatchedDataComponentMap(prototype, new LinkedHashMap<>(patch));
    }

    @Override
    public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new LinkedHashSet<>(prototype.keySet());
        patch.forEach((type, value) -> {
            if (value.isPresent()) keys.add(type);
            else keys.remove(type);
        });
        return keys;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof PatchedDataComponentMap m && m.prototype.equals(prototype) && m.patch.equals(patch);
    }

    @Override
    public int hashCode() {
        return prototype.hashCode() * 31 + patch.hashCode();
    }

    @Override
    public String toString() {
        return "{" + prototype + " => " + patch + "}";
    }
}
