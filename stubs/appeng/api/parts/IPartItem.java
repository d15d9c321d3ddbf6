// Stand-in for Applied Energistics 2's IPartItem: only what this mod calls.
package appeng.api.parts;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public interface IPartItem<P extends IPart> extends ItemLike {
    P createPart();

    static ResourceLocation getId(IPartItem<?> item) {
        return BuiltInRegistries.ITEM.getKey(item.asItem());
    }

    static @Nullable IPartItem<?> byId(ResourceLocation id) {
        return BuiltInRegistries.ITEM.get(id) instanceof IPartItem<?> partItem ? partItem : null;
    }
}
