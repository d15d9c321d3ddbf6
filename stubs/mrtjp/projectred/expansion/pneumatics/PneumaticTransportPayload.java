// Stand-in for ProjectRed's pneumatic payload: one stack travelling through a tube.
package mrtjp.projectred.expansion.pneumatics;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class PneumaticTransportPayload {
    private final ItemStack itemStack;
    /** The sides (0 to 5) the stack came in by and goes out by; -1 for none. */
    private final int inputDir;
    private final int outputDir;

    public PneumaticTransportPayload(ItemStack itemStack, int inputDir, int outputDir) {
        this.itemStack = itemStack;
        this.inputDir = inputDir;
        this.outputDir = outputDir;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public int getInputDir() {
        return inputDir;
    }

    public int getOutputDir() {
        return outputDir;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.put("item", itemStack.save(registries));
        tag.putInt("input_dir", inputDir);
        tag.putInt("output_dir", outputDir);
        return tag;
    }

    public static PneumaticTransportPayload load(CompoundTag tag, HolderLookup.Provider registries) {
        return new PneumaticTransportPayload(ItemStack.parseOptional(registries, tag.getCompound("item")),
            tag.getInt("input_dir"), tag.getInt("output_dir"));
    }
}
