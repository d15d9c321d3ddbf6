// Stand-in for Applied Energistics 2's AEItemKey: an item with its components, compared by both.
package appeng.api.stacks;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class AEItemKey extends AEKey {
    private final ItemStack template;

    private AEItemKey(ItemStack template) {
        this.template = template;
    }

    public static @Nullable AEItemKey of(ItemStack stack) {
        return stack.isEmpty() ? null : new AEItemKey(stack.copyWithCount(1));
    }

    public static AEItemKey of(ItemLike item) {
        return new AEItemKey(new ItemStack(item));
    }

    public Item getItem() {
        return template.getItem();
    }

    public ItemStack toStack() {
        return template.copy();
    }

    public ItemStack toStack(int count) {
        return template.copyWithCount(count);
    }

    @Override
    public Object getPrimaryKey() {
        return template.getItem();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEItemKey key && ItemStack.isSameItemSameComponents(template, key.template);
    }

    @Override
    public int hashCode() {
        return template.getItem().hashCode();
    }

    @Override
    public String toString() {
        return "AEItemKey[" + template + "]";
    }
}
