// Stand-in for GTCEu's IntCircuitBehaviour: the programmed circuit item and its configuration number, only what this mod calls.
package com.gregtechceu.gtceu.common.item.behavior;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class IntCircuitBehaviour {
    /** The circuit item is looked up by its id, so it exists once GTCEu.init registers it. */
    public static final ResourceLocation PROGRAMMED_CIRCUIT = ResourceLocation.fromNamespaceAndPath("gtceu", "programmed_circuit");
    private static final String CONFIGURATION = "Configuration";

    private IntCircuitBehaviour() {
    }

    /** A programmed circuit set to {@code configuration}; empty while no circuit item is registered. */
    public static ItemStack stack(int configuration) {
        ItemStack stack = new ItemStack(circuitItem());
        if (!stack.isEmpty()) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(CONFIGURATION, configuration));
        }
        return stack;
    }

    /** The configuration of a programmed circuit, or 0 for any other stack. */
    public static int getCircuitConfiguration(ItemStack stack) {
        if (stack.isEmpty() || stack.getItem() != circuitItem()) {
            return 0;
        }
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt(CONFIGURATION);
    }

    private static Item circuitItem() {
        return BuiltInRegistries.ITEM.get(PROGRAMMED_CIRCUIT);
    }
}
