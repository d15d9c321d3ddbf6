// Stand-in for Applied Energistics 2's IFacadePart: only what this mod and the stand-ins call.
package appeng.api.parts;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public interface IFacadePart {
    ItemStack getItemStack();

    Direction getSide();

    /** The block whose look the facade takes. */
    BlockState getBlockState();
}
