// Stand-in for GTCEu's GTRegistry: a two-way map of keys and values, only what this mod calls.
package com.gregtechceu.gtceu.api.registry;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class GTRegistry<K, V> {
    private final Map<K, V> byKey = new HashMap<>();
    private final Map<V, K> byValue = new IdentityHashMap<>();

    /**
     * Unlike GTCEu's registry, which also throws while frozen, this stub has no frozen state and
     * refuses only a key that is already taken.
     */
    public <T extends V> T register(K key, T value) {
        if (byKey.containsKey(key)) {
            throw new IllegalStateException("Key " + key + " is already registered");
        }
        byKey.put(key, value);
        byValue.put(value, key);
        return value;
    }

    @Nullable
    public V get(K key) {
        return byKey.get(key);
    }

    @Nullable
    public K getKey(V value) {
        return byValue.get(value);
    }

    public static class RL<V> extends GTRegistry<ResourceLocation, V> {
    }
}
