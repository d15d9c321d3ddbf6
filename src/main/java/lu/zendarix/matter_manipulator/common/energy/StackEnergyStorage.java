/*
 * Implements NeoForge's IEnergyStorage on an item stack, keeping the charge as an int under
 * "Energy" in the stack's custom data component. Capacity and the per-call transfer limit come
 * from the tier. Every read copies the custom data tag, and every write goes through setEnergy,
 * which clamps the charge to [0, capacity]. consume adds an all-or-nothing drain that is not
 * capped by the transfer limit.
 */
package lu.zendarix.matter_manipulator.common.energy;

import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class StackEnergyStorage implements IEnergyStorage {
    public static final String TAG_ENERGY = "Energy";

    private final ItemStack stack;
    private final ManipulatorTier tier;

    public StackEnergyStorage(ItemStack stack, ManipulatorTier tier) {
        this.stack = stack;
        this.tier = tier;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        if (maxReceive <= 0) {
            return 0;
        }
        int current = getEnergyStored();
        // The accepted amount is limited by the request, the tier's transfer limit and the free
        // space. For example, with capacity 1000, 900 stored, a limit of 500 and a request of 300,
        // it accepts 100.
        int accepted = Math.min(Math.min(maxReceive, tier.transferLimit()), getMaxEnergyStored() - current);
        if (!simulate && accepted > 0) {
            setEnergy(current + accepted);
        }
        return accepted;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        if (maxExtract <= 0) {
            return 0;
        }
        int current = getEnergyStored();
        // The extracted amount is capped by both the tier's transfer limit and the current charge,
        // so an empty stack yields 0.
        int extracted = Math.min(Math.min(maxExtract, tier.transferLimit()), current);
        if (!simulate && extracted > 0) {
            setEnergy(current - extracted);
        }
        return extracted;
    }

    @Override
    public int getEnergyStored() {
        // A stack without custom data, or with no "Energy" key, reads as 0.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getInt(TAG_ENERGY);
    }

    @Override
    public int getMaxEnergyStored() {
        return tier.energyCapacity();
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    /**
     * Succeeds only if the whole amount is available, and then removes it in one step. A
     * non-positive amount succeeds without changing anything.
     */
    public boolean consume(long amount, boolean simulate) {
        if (amount <= 0) {
            return true;
        }
        int current = getEnergyStored();
        if (current < amount) {
            return false;
        }
        if (!simulate) {
            // The cast cannot overflow, because amount is positive and no larger than current, so
            // the difference lies in [0, current).
            setEnergy((int) (current - amount));
        }
        return true;
    }

    private void setEnergy(int energy) {
        int clamped = Math.max(0, Math.min(energy, getMaxEnergyStored()));
        // Writes the clamped charge back into the stack's custom data component, leaving any other
        // keys in the tag as they are.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(TAG_ENERGY, clamped));
    }

    /**
     * Standalone tag holding a copy of the stored charge.
     */
    public CompoundTag savePreviewTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(TAG_ENERGY, getEnergyStored());
        return tag;
    }
}
