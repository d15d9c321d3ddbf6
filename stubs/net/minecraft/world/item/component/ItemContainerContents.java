// Stand-in for Minecraft's ItemContainerContents: the stacks kept in a container item, by slot.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    /** A list of {slot, item} for the non-empty slots. */
    public static final Codec<ItemContainerContents> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemContainerContents input, DynamicOps<T> ops, T prefix) {
            List<T> slots = new ArrayList<>();
            for (int i = 0; i < input.items.size(); i++) {
                ItemStack stack = input.items.get(i);
                if (stack.isEmpty()) continue;
                DataResult<T> item = ItemStack.CODEC.encodeStart(ops, stack);
                if (item.isError()) return item;
                T slot = ops.mergeToMap(ops.emptyMap(), ops.createString("slot"), ops.createInt(i)).getOrThrow();
                slots.add(ops.mergeToMap(slot, ops.createString("item"), item.getOrThrow()).getOrThrow());
            }
            return DataResult.success(ops.createList(slots.stream()));
        }

        @Override
        public <T> DataResult<Pair<ItemContainerContents, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(stream -> {
                List<ItemStack> items = new ArrayList<>();
                for (T entry : (Iterable<T>) stream::iterator) {
                    DataResult<Stream<Pair<T, T>>> fields = ops.getMapValues(entry);
                    if (fields.isError()) return DataResult.error(() -> "Not a slot: " + entry);
                    int slot = -1;
                    ItemStack stack = ItemStack.EMPTY;
                    for (Pair<T, T> field : (Iterable<Pair<T, T>>) fields.getOrThrow()::iterator) {
                        String key = ops.getStringValue(field.getFirst()).result().orElse("");
                        if (key.equals("slot")) slot = ops.getNumberValue(field.getSecond()).result().map(Number::intValue).orElse(-1);
                        // An item that fails to parse becomes an empty stack here, while the
                        // game's codec fails the whole decode.
                        if (key.equals("item")) stack = ItemStack.CODEC.parse(ops, field.getSecond()).result().orElse(ItemStack.EMPTY);
                    }
                    // An entry with a missing slot, or a slot outside 0 to 255, is skipped here;
                    // the game's codec rejects it as an error.
                    if (slot < 0 || slot >= 256) continue;
                    while (items.size() <= slot) items.add(ItemStack.EMPTY);
                    items.set(slot, stack);
                }
                return DataResult.success(Pair.of(new ItemContainerContents(items), ops.empty()));
            });
        }
    };

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /**
     * Trailing empty stacks are kept here. The game trims the list after the last non-empty stack
     * and gives EMPTY when all are empty, so getSlots and equals can differ.
     */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>(items.size());
        for (ItemStack stack : items) copy.add(stack.copy());
        return new ItemContainerContents(copy);
    }

    /** Copies each stack into the list slot of the same index. */
    public void copyInto(NonNullList<ItemStack> list) {
        for (int i = 0; i < list.size(); i++) list.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public Stream<ItemStack> stream() {
        return items.stream().map(ItemStack::copy);
    }

    public Stream<ItemStack> nonEmptyStream() {
        return items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy);
    }

    /** The non-empty stacks themselves; callers must not change them. */
    public Iterable<ItemStack> nonEmptyItems() {
        // Returns a snapshot list, where the game returns a live filtered view.
        return items.stream().filter(stack -> !stack.isEmpty()).toList();
    }

    public Iterable<ItemStack> nonEmptyItemsCopy() {
        return nonEmptyStream().toList();
    }

    public int getSlots() {
        return items.size();
    }

    public ItemStack getStackInSlot(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot).copy() : ItemStack.EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ItemContainerContents c && ItemStack.listMatches(c.items, items);
    }

    @Override
    public int hashCode() {
        return ItemStack.hashStackList(items);
    }
}
