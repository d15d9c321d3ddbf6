// Stand-in for Applied Energistics 2's IPartModel: the models a part is drawn with.
package appeng.api.parts;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public interface IPartModel {
    List<ResourceLocation> getModels();
}
