// Stand-in for Applied Energistics 2's GridLinkables: the handlers per item that a wireless access point links.
package appeng.api.features;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class GridLinkables {
    private static final Map<Item, IGridLinkableHandler> HANDLERS = new IdentityHashMap<>();

    private GridLinkables() {
    }

    public static synchronized void register(ItemLike item, IGridLinkableHandler handler) {
        var previous = HANDLERS.putIfAbsent(item.asItem(), handler);
        if (previous != null) throw new IllegalArgumentException("Item " + item + " already has a linkable handler");
    }

    public static synchronized @Nullable IGridLinkableHandler get(ItemLike item) {
        return HANDLERS.get(item.asItem());
    }
}
