// Stand-in for Applied Energistics 2's FacadePart: a facade item placed on one side.
package appeng.facade;

import appeng.api.implementations.items.IFacadeItem;
import appeng.api.parts.IFacadePart;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class FacadePart implements IFacadePart {
    private final ItemStack facade;
    private final Direction side;

    public FacadePart(ItemStack facade, Direction side) {
        this.facade = facade.copyWithCount(1);
        this.side = side;
    }

    @Override
    public ItemStack getItemStack() {
        return facade;
    }

    @Override
    public Direction getSide() {
        return side;
    }

    @Override
    public BlockState getBlockState() {
        return ((IFacadeItem) facade.getItem()).getTextureBlockState(facade);
    }
}
