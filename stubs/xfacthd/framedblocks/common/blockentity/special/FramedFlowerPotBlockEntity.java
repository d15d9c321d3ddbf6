// Stand-in for FramedBlocks' FramedFlowerPotBlockEntity: only what this mod calls.
package xfacthd.framedblocks.common.blockentity.special;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;
import xfacthd.framedblocks.common.FBContent;

/** A framed flower pot: a camo plus the planted flower block (air when empty). */
public class FramedFlowerPotBlockEntity extends FramedBlockEntity {
    public static final ModelProperty<Block> FLOWER_BLOCK = new ModelProperty<>();

    private Block flowerBlock = Blocks.AIR;

    public FramedFlowerPotBlockEntity(BlockPos pos, BlockState state) {
        super(FBContent.BE_TYPE_FLOWER_POT.get(), pos, state);
    }

    public boolean hasFlowerBlock() {
        return flowerBlock != Blocks.AIR;
    }

    public Block getFlowerBlock() {
        return flowerBlock;
    }

    public void setFlowerBlock(Block flowerBlock) {
        this.flowerBlock = flowerBlock;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("flower", BuiltInRegistries.BLOCK.getKey(flowerBlock).toString());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ResourceLocation key = ResourceLocation.tryParse(tag.getString("flower"));
        flowerBlock = key != null && BuiltInRegistries.BLOCK.containsKey(key) ? BuiltInRegistries.BLOCK.get(key) : Blocks.AIR;
    }
}
