// Stand-in for FramedBlocks' CamoContent: only what this mod calls.
package xfacthd.framedblocks.api.camo;

/** What a camo looks like; the concrete kinds are block, fluid and empty. */
public abstract class CamoContent<C extends CamoContent<C>> {
    public abstract boolean isEmpty();
}
