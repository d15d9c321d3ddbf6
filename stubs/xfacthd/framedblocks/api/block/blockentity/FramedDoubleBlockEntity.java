// Stand-in for FramedBlocks' FramedDoubleBlockEntity: the block entity of a block with two camos.
package xfacthd.framedblocks.api.block.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import xfacthd.framedblocks.api.camo.CamoContainer;
import xfacthd.framedblocks.api.camo.CamoContainerHelper;
import xfacthd.framedblocks.api.camo.empty.EmptyCamoContainer;
import xfacthd.framedblocks.common.FBContent;

public class FramedDoubleBlockEntity extends FramedBlockEntity implements IFramedDoubleBlockEntity {
    private CamoContainer<?, ?> camoTwo = EmptyCamoContainer.EMPTY;

    public FramedDoubleBlockEntity(BlockPos pos, BlockState state) {
        this(FBContent.BE_TYPE_DOUBLE_FRAMED_BLOCK.get(), pos, state);
    }

    protected FramedDoubleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public CamoContainer<?, ?> getCamoTwo() {
        return camoTwo;
    }

    @Override
    public void setCamo(CamoContainer<?, ?> camo, boolean secondary) {
        if (secondary) {
            camoTwo = camo;
            setChanged();
        } else {
            super.setCamo(camo, false);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!camoTwo.isEmpty()) {
            tag.put("camo_two", CamoContainerHelper.writeToDisk(camoTwo));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        camoTwo = CamoContainerHelper.readFromDisk(tag.getCompound("camo_two"));
    }
}
