/*
 * Charges and drains a prototype manipulator through the NeoForge item energy capability. It
 * checks the per-transfer cap, the tier's full capacity, and that the charge travels with a copied
 * stack. It also checks the item bar when empty, full and at half charge. A blueprint stack
 * exposes no energy capability at all.
 */
package lu.zendarix.matter_manipulator.common.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.junit.jupiter.api.Test;

class EnergyTest {
    @Test
    void capabilityChargesAndDrainsUpToTheTierCapacityAndTheBarShowsIt() {
        TestGame.host();
        ItemStack stack = new ItemStack(ModItems.PROTOTYPE.get());
        ManipulatorItem item = (ManipulatorItem) stack.getItem();
        IEnergyStorage energy = Capabilities.EnergyStorage.ITEM.getCapability(stack, null);
        int capacity = ManipulatorTier.PROTOTYPE.energyCapacity();
        int limit = ManipulatorTier.PROTOTYPE.transferLimit();
        // An empty tool has a bar width of 0.
        assertEquals(0, item.getBarWidth(stack));

        // Each transfer is capped by the tier's limit; the last one only fills what is left.
        assertEquals(limit, energy.receiveEnergy(Integer.MAX_VALUE, false));
        // A simulated receive reports a full limit but stores nothing, so the loop below starts
        // from one limit stored.
        assertEquals(limit, energy.receiveEnergy(limit, true));
        while (energy.getEnergyStored() < capacity) assertTrue(energy.receiveEnergy(limit, false) > 0);
        assertEquals(capacity, energy.getEnergyStored());
        assertEquals(0, energy.receiveEnergy(1, false));
        assertFalse(item.isBarVisible(stack));
        // A full charge hides the bar but still reports the full width of 13.
        assertEquals(13, item.getBarWidth(stack));

        // The charge lives on the stack, so a copy keeps it.
        assertEquals(capacity, Capabilities.EnergyStorage.ITEM.getCapability(stack.copy(), null).getEnergyStored());
        while (energy.getEnergyStored() > capacity / 2) energy.extractEnergy(Math.min(limit, energy.getEnergyStored() - capacity / 2), false);
        assertTrue(item.isBarVisible(stack));
        // At half charge the bar is visible and 7 of its 13 wide.
        assertEquals(7, item.getBarWidth(stack));
        assertNull(Capabilities.EnergyStorage.ITEM.getCapability(new ItemStack(ModItems.BLUEPRINT.get()), null));
    }
}
