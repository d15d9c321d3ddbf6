// Stand-in for FramedBlocks' FluidCamoContent: a camo showing a fluid.
package xfacthd.framedblocks.common.data.camo.fluid;

import net.minecraft.world.level.material.FluidState;

import xfacthd.framedblocks.api.camo.CamoContent;

public final class FluidCamoContent extends CamoContent<FluidCamoContent> {
    private final FluidState fluidState;

    public FluidCamoContent(FluidState fluidState) {
        this.fluidState = fluidState;
    }

    public FluidState getFluidState() {
        return fluidState;
    }

    @Override
    public boolean isEmpty() {
        return fluidState.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FluidCamoContent content && content.fluidState == fluidState;
    }

    @Override
    public int hashCode() {
        return fluidState.hashCode();
    }
}
