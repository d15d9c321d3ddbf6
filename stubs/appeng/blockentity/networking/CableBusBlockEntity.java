// Stand-in for Applied Energistics 2's CableBusBlockEntity: the block entity whose cable bus holds parts and facades.
package appeng.blockentity.networking;

import java.util.List;

import appeng.api.parts.IFacadeContainer;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.parts.CableBusContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CableBusBlockEntity extends AEBaseBlockEntity {
    private final CableBusContainer cableBus = new CableBusContainer(this);

    public CableBusBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public CableBusContainer getCableBus() {
        return cableBus;
    }

    public IFacadeContainer getFacadeContainer() {
        return cableBus.getFacadeContainer();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        cableBus.writeToNBT(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        cableBus.readFromNBT(tag, registries);
    }

    /** The cable bus block has no item of its own: its parts, their contents and its facades drop. */
    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        cableBus.addAdditionalDrops(drops);
    }

    @Override
    public void clearContent() {
        cableBus.clearContent();
    }
}
