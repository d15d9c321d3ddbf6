// Stand-in for FramedBlocks' EmptyCamoContainer: the camo of a framed block without camo.
package xfacthd.framedblocks.api.camo.empty;

import xfacthd.framedblocks.api.camo.CamoContainer;

public final class EmptyCamoContainer extends CamoContainer<EmptyCamoContent, EmptyCamoContainer> {
    public static final EmptyCamoContainer EMPTY = new EmptyCamoContainer();

    private EmptyCamoContainer() {
        super(EmptyCamoContent.EMPTY);
    }

    @Override
    public boolean canTriviallyConvertToItemStack() {
        return true;
    }
}
