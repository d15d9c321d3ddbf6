// Stand-in for FramedBlocks' FramedBlockData: only what this mod calls.
package xfacthd.framedblocks.api.model.data;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import xfacthd.framedblocks.api.camo.CamoContent;

/** Model data of one framed block (or one half of a double block). */
public final class FramedBlockData {
    public static final ModelProperty<FramedBlockData> PROPERTY = new ModelProperty<>();
    public static final boolean[] NO_CULLED_FACES = new boolean[6];

    private final CamoContent<?> camoContent;
    private final boolean[] culledFaces;
    private final boolean altModel;
    private final boolean reinforced;

    public FramedBlockData(CamoContent<?> camoContent, boolean[] culledFaces, boolean altModel, boolean reinforced) {
        this.camoContent = camoContent;
        this.culledFaces = culledFaces.clone();
        this.altModel = altModel;
        this.reinforced = reinforced;
    }

    public CamoContent<?> getCamoContent() {
        return camoContent;
    }

    public boolean isSideHidden(Direction side) {
        return culledFaces[side.ordinal()];
    }

    public boolean useAltModel() {
        return altModel;
    }

    public boolean isReinforced() {
        return reinforced;
    }
}
