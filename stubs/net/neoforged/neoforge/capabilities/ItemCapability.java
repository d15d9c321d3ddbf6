// Stand-in for NeoForge's ItemCapability: providers registered per item, asked for a stack's capability.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class ItemCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new HashMap<>();

    private ItemCapability(ResourceLocation name, Class<T> typeClass) {
        this.name = name;
        this.typeClass = typeClass;
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return new ItemCapability<>(name, typeClass);
    }

    public ResourceLocation name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    /** What the stack's item provides, or null when nothing was registered for it. */
    public @Nullable T getCapability(ItemStack stack, @Nullable C context) {
        if (stack.isEmpty()) return null;
        ICapabilityProvider<ItemStack, C, T> provider = providers.get(stack.getItem());
        return provider == null ? null : provider.getCapability(stack, context);
    }

    /**
     * Throws on a second provider for the same item; NeoForge keeps a list per item and asks each
     * in turn until one gives non-null.
     */
    void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        if (providers.putIfAbsent(item, provider) != null)
            throw new IllegalArgumentException("Duplicate provider of " + name + " for " + item);
    }
}
