// Stand-in for FramedBlocks' FluidCamoContainer: a fluid camo, which has no plain item to pay with.
package xfacthd.framedblocks.common.data.camo.fluid;

import net.minecraft.world.level.material.FluidState;

import xfacthd.framedblocks.api.camo.CamoContainer;

public final class FluidCamoContainer extends CamoContainer<FluidCamoContent, FluidCamoContainer> {
    public FluidCamoContainer(FluidCamoContent content) {
        super(content);
    }

    public FluidCamoContainer(FluidState fluidState) {
        this(new FluidCamoContent(fluidState));
    }

    @Override
    public boolean canTriviallyConvertToItemStack() {
        return false;
    }
}
