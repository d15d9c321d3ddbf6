// Stand-in for Applied Energistics 2's AEBasePart: a part that knows its item.
package appeng.parts;

import java.util.List;

import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;
import appeng.api.parts.IPartModel;

import net.minecraft.resources.ResourceLocation;

public abstract class AEBasePart implements IPart {
    private final IPartItem<?> partItem;

    protected AEBasePart(IPartItem<?> partItem) {
        this.partItem = partItem;
    }

    @Override
    public IPartItem<?> getPartItem() {
        return partItem;
    }

    /** One model named after the part item, under part/. */
    @Override
    public IPartModel getStaticModels() {
        var id = IPartItem.getId(partItem);
        var model = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "part/" + id.getPath());
        return () -> List.of(model);
    }
}
