// Stand-in for Applied Energistics 2's IFacadeItem: only what this mod and the stand-ins call.
package appeng.api.implementations.items;

import appeng.api.parts.IFacadePart;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface IFacadeItem {
    @Nullable
    IFacadePart createPartFromItemStack(ItemStack stack, Direction side);

    /** The block the facade stack shows; air when it names none. */
    BlockState getTextureBlockState(ItemStack stack);
}
