// Stand-in for Applied Energistics 2's ItemDefinition: only what this mod calls.
package appeng.core.definitions;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemDefinition<T extends Item> implements ItemLike {
    private final T item;

    public ItemDefinition(T item) {
        this.item = item;
    }

    @Override
    public T asItem() {
        return item;
    }

    public ItemStack stack(int count) {
        return new ItemStack(item, count);
    }
}
