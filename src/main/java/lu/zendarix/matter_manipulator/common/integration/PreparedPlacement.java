/*
 * Holds the result of preparing a placement: the payload tags, the stacks each integration
 * consumed, and the requirements still missing, all copied so that later changes by the caller
 * cannot reach it.
 */
package lu.zendarix.matter_manipulator.common.integration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lu.zendarix.matter_manipulator.api.ItemRequirement;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record PreparedPlacement(
        CompoundTag payloads,
        Map<ResourceLocation, List<ItemStack>> consumedByIntegration,
        List<ItemRequirement> missingRequirements) {
    /**
     * Null payloads become an empty tag and null requirements an empty list, but a null consumed
     * map throws. Each stack is copied, and Map.copyOf drops the LinkedHashMap's insertion order.
     */
    public PreparedPlacement {
        payloads = payloads == null ? new CompoundTag() : payloads.copy();
        LinkedHashMap<ResourceLocation, List<ItemStack>> copy = new LinkedHashMap<>();
        consumedByIntegration.forEach((id, stacks) -> copy.put(id,
                stacks.stream().map(ItemStack::copy).toList()));
        consumedByIntegration = Map.copyOf(copy);
        missingRequirements = missingRequirements == null ? List.of() : List.copyOf(missingRequirements);
    }
}
