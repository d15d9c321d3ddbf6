package lu.zendarix.matter_manipulator.api;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Item storage provider.
 *
 * <p>Every callback receives a {@link IntegrationContext.Storage context}.</p>
 */
public interface ItemStorageIntegration {
    /**
     * Reports how many items of the given stack this provider can supply.
     */
    default long available(IntegrationContext.Storage context, ItemStack stack) {
        // 0 by default, meaning this provider offers nothing.
        return 0;
    }

    /** Lists stored variants similar to the given stack. */
    default List<ItemStack> variants(IntegrationContext.Storage context, ItemStack like) {
        // By default no variants are listed.
        return List.of();
    }

    /**
     * Extracts the requested stack and returns what was extracted.
     */
    default ItemStack extract(IntegrationContext.Storage context, ItemStack requested) {
        return requested.copy();
    }

    /**
     * Inserts a stack and returns the rejected remainder.
     */
    default ItemStack insert(IntegrationContext.Storage context, ItemStack stack) {
        // By default everything is rejected: a copy of the whole stack comes back as the
        // remainder.
        return stack.copy();
    }
}
