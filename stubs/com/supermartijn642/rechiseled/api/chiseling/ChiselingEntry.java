// Stand-in for Rechiseled's ChiselingEntry: only what this mod calls.
package com.supermartijn642.rechiseled.api.chiseling;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** One variant of a chiseling recipe: per shape, a regular and a connecting item, either may be absent. */
public class ChiselingEntry {
    private final Map<ChiselingBlockShape, ItemWithWorth> regularItems = new EnumMap<>(ChiselingBlockShape.class);
    private final Map<ChiselingBlockShape, ItemWithWorth> connectingItems = new EnumMap<>(ChiselingBlockShape.class);

    public ChiselingEntry(Map<ChiselingBlockShape, ItemWithWorth> regularItems, Map<ChiselingBlockShape, ItemWithWorth> connectingItems) {
        this.regularItems.putAll(regularItems);
        this.connectingItems.putAll(connectingItems);
    }

    public @Nullable ItemWithWorth getRegularItem(ChiselingBlockShape shape) {
        return regularItems.get(shape);
    }

    public @Nullable ItemWithWorth getConnectingItem(ChiselingBlockShape shape) {
        return connectingItems.get(shape);
    }
}
