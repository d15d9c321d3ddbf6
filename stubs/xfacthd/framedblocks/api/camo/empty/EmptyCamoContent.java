// Stand-in for FramedBlocks' EmptyCamoContent: the content of a framed block without camo.
package xfacthd.framedblocks.api.camo.empty;

import xfacthd.framedblocks.api.camo.CamoContent;

public final class EmptyCamoContent extends CamoContent<EmptyCamoContent> {
    public static final EmptyCamoContent EMPTY = new EmptyCamoContent();

    private EmptyCamoContent() {
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}
