// Stand-in for Applied Energistics 2's IGridLinkableHandler: only what this mod calls.
package appeng.api.features;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.item.ItemStack;

public interface IGridLinkableHandler {
    boolean canLink(ItemStack stack);

    void link(ItemStack itemStack, GlobalPos pos);

    void unlink(ItemStack itemStack);
}
