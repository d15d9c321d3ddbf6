/*
 * Exposes two private fields of GTCEu's maintenance hatch machine through generated accessors.
 * Callers cast a hatch to this interface to read its item handler or set its duration multiplier.
 */
package lu.zendarix.matter_manipulator.mixins.integration.gtceu;

import com.gregtechceu.gtceu.api.machine.trait.NotifiableItemStackHandler;
import com.gregtechceu.gtceu.common.machine.multiblock.part.MaintenanceHatchPartMachine;

import lu.zendarix.mixinloadconditions.LoadCondition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * GTCEu names are not Minecraft's mapped names, so remapping is turned off for this target.
 */
@LoadCondition(loadIf = "gtceu")
@Mixin(value = MaintenanceHatchPartMachine.class, remap = false)
public interface AccessorMaintenanceHatchPartMachine {
    @Accessor("itemStackHandler")
    NotifiableItemStackHandler getItemStackHandler();

    /**
     * Writes the float field directly, without going through any setter logic the hatch itself may
     * have.
     */
    @Accessor("durationMultiplier")
    void setDurationMultiplier(float durationMultiplier);
}
