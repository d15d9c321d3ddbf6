// Stand-in for Applied Energistics 2's ConfigInventory: filter slots of generic stacks.
package appeng.util;

import java.util.Arrays;
import java.util.function.Consumer;

import appeng.api.stacks.GenericStack;

import org.jetbrains.annotations.Nullable;

public class ConfigInventory {
    private final GenericStack[] stacks;
    private final Consumer<ConfigInventory> onChange;

    /** onChange runs after every write, so a stack-backed inventory can store itself. */
    public ConfigInventory(int size, Consumer<ConfigInventory> onChange) {
        this.stacks = new GenericStack[size];
        this.onChange = onChange;
    }

    public int size() {
        return stacks.length;
    }

    public @Nullable GenericStack getStack(int slot) {
        return stacks[slot];
    }

    public void setStack(int slot, @Nullable GenericStack stack) {
        stacks[slot] = stack;
        onChange.accept(this);
    }

    public void clear() {
        Arrays.fill(stacks, null);
        onChange.accept(this);
    }

    /** Fills a slot without running onChange, for loading. */
    public void load(int slot, @Nullable GenericStack stack) {
        stacks[slot] = stack;
    }
}
