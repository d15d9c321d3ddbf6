// Stand-in for FramedBlocks' CamoContainerHelper: only what this mod calls.
package xfacthd.framedblocks.api.camo;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.block.IFramedBlock;
import xfacthd.framedblocks.api.camo.block.BlockCamoContainer;
import xfacthd.framedblocks.api.camo.block.BlockCamoContent;
import xfacthd.framedblocks.api.camo.empty.EmptyCamoContainer;
import xfacthd.framedblocks.common.data.camo.fluid.FluidCamoContainer;
import xfacthd.framedblocks.common.data.camo.fluid.FluidCamoContent;

/** Saves, loads, checks and drops camos. A saved camo is {type, state}; an empty camo saves as an empty tag. */
public final class CamoContainerHelper {
    private static final String TYPE = "type";
    private static final String STATE = "state";
    private static final String BLOCK = "framedblocks:block";
    private static final String FLUID = "framedblocks:fluid";

    private CamoContainerHelper() {
    }

    public static CompoundTag writeToDisk(CamoContainer<?, ?> camo) {
        CompoundTag tag = new CompoundTag();
        if (camo.getContent() instanceof BlockCamoContent block && !block.isEmpty()) {
            tag.putString(TYPE, BLOCK);
            tag.put(STATE, NbtUtils.writeBlockState(block.getState()));
        } else if (camo.getContent() instanceof FluidCamoContent fluid && !fluid.isEmpty()) {
            // A fluid is saved as the block it forms when placed.
            tag.putString(TYPE, FLUID);
            tag.put(STATE, NbtUtils.writeBlockState(fluid.getFluidState().createLegacyBlock()));
        }
        return tag;
    }

    public static CamoContainer<?, ?> readFromDisk(CompoundTag tag) {
        String type = tag.getString(TYPE);
        if (!type.equals(BLOCK) && !type.equals(FLUID)) {
            return EmptyCamoContainer.EMPTY;
        }
        BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound(STATE));
        if (type.equals(FLUID)) {
            return state.getFluidState().isEmpty() ? EmptyCamoContainer.EMPTY : new FluidCamoContainer(state.getFluidState());
        }
        return state.isAir() ? EmptyCamoContainer.EMPTY : new BlockCamoContainer(state);
    }

    /** A camo is valid when it is not empty and does not show another framed block. */
    public static boolean validateCamo(CamoContainer<?, ?> camo) {
        if (camo.isEmpty()) {
            return false;
        }
        return !(camo.getContent() instanceof BlockCamoContent block) || !(block.getState().getBlock() instanceof IFramedBlock);
    }

    /** The item a camo is paid for with and drops as; fluid camos have none. */
    public static ItemStack dropCamo(CamoContainer<?, ?> camo) {
        if (camo.canTriviallyConvertToItemStack() && camo.getContent() instanceof BlockCamoContent block) {
            return new ItemStack(block.getState().getBlock());
        }
        return ItemStack.EMPTY;
    }
}
