// Stand-in for FramedBlocks' FramedOwnableBlockEntity: only what this mod calls.
package xfacthd.framedblocks.common.blockentity.special;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;
import xfacthd.framedblocks.common.FBContent;

/** A framed block that only its owner may open. */
public class FramedOwnableBlockEntity extends FramedBlockEntity {
    private @Nullable UUID owner;

    public FramedOwnableBlockEntity(BlockPos pos, BlockState state) {
        super(FBContent.BE_TYPE_OWNABLE_BLOCK.get(), pos, state);
    }

    public @Nullable UUID getOwner() {
        return owner;
    }

    /** {@code sync} also sends the new owner to clients, which a stand-in level does not need. */
    public void setOwner(@Nullable UUID owner, boolean sync) {
        this.owner = owner;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) {
            tag.putUUID("owner", owner);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
    }
}
