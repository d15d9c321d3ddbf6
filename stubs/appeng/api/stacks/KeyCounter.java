// Stand-in for Applied Energistics 2's KeyCounter: amounts per key, in insertion order.
package appeng.api.stacks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import appeng.api.config.FuzzyMode;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongLinkedOpenHashMap<AEKey> amounts = new Object2LongLinkedOpenHashMap<>();

    public long get(AEKey key) {
        return amounts.getLong(key);
    }

    /** Adds a signed amount; a key whose amount reaches zero is removed. */
    public void add(AEKey key, long amount) {
        long value = amounts.getLong(key) + amount;
        if (value == 0) amounts.removeLong(key);
        else amounts.put(key, value);
    }

    public void remove(AEKey key, long amount) {
        add(key, -amount);
    }

    public void addAll(KeyCounter other) {
        for (var entry : other) add(entry.getKey(), entry.getLongValue());
    }

    public boolean isEmpty() {
        return amounts.isEmpty();
    }

    /** Entries whose key has the same primary key (item); every fuzzy mode matches all of them here. */
    public Collection<Object2LongMap.Entry<AEKey>> findFuzzy(AEKey key, FuzzyMode fuzzy) {
        var result = new ArrayList<Object2LongMap.Entry<AEKey>>();
        for (var entry : this) {
            if (entry.getKey().getPrimaryKey().equals(key.getPrimaryKey())) result.add(entry);
        }
        return result;
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return amounts.object2LongEntrySet().iterator();
    }
}
