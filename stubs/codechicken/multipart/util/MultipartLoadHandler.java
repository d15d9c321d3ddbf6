// Stand-in for CB Multipart's MultipartLoadHandler: the placeholder tile that holds saved parts until they load.
package codechicken.multipart.util;

import codechicken.multipart.init.CBMultipartModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class MultipartLoadHandler {
    public static class TileNBTContainer extends BlockEntity {
        /** The saved tile data, with its parts under "parts"; null until loaded. */
        public @Nullable CompoundTag tag;

        public TileNBTContainer(BlockPos pos, BlockState state) {
            super(CBMultipartModContent.MULTIPART_TILE_TYPE.get(), pos, state);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            this.tag = tag.copy();
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            if (this.tag != null) tag.put("parts", this.tag.getList("parts", 10).copy());
        }
    }
}
