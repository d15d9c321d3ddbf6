// Stand-in for Applied Energistics 2's FacadeItem: a facade whose stack names the block it shows.
package appeng.items.parts;

import appeng.api.ids.AEComponents;
import appeng.api.implementations.items.IFacadeItem;
import appeng.api.parts.IFacadePart;
import appeng.facade.FacadePart;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class FacadeItem extends Item implements IFacadeItem {
    public FacadeItem(Item.Properties properties) {
        super(properties);
    }

    /** A facade showing the block of a block item; empty for any other item. */
    public ItemStack createFacadeForItem(ItemStack itemStack) {
        // Any block item yields a facade here; AE2 turns down blocks that are not full solid cubes
        // or that carry block entities.
        if (!(itemStack.getItem() instanceof BlockItem blockItem)) return ItemStack.EMPTY;
        var facade = new ItemStack(this);
        facade.set(AEComponents.FACADE_BLOCK, BuiltInRegistries.BLOCK.getKey(blockItem.getBlock()));
        return facade;
    }

    @Override
    public @Nullable IFacadePart createPartFromItemStack(ItemStack stack, Direction side) {
        return getTextureBlockState(stack).isAir() ? null : new FacadePart(stack, side);
    }

    @Override
    public BlockState getTextureBlockState(ItemStack stack) {
        var id = stack.get(AEComponents.FACADE_BLOCK);
        return id == null ? Blocks.AIR.defaultBlockState() : BuiltInRegistries.BLOCK.get(id).defaultBlockState();
    }
}
