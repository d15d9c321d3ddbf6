// Stand-in for CB Multipart's MultiPart: one part inside a multipart tile.
package codechicken.multipart.api.part;

import codechicken.multipart.api.MultipartType;
import codechicken.multipart.block.TileMultipart;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public interface MultiPart {
    MultipartType<?> getType();

    TileMultipart tile();

    boolean hasTile();

    void bind(TileMultipart tile);

    default @Nullable Level level() {
        return tile().getLevel();
    }

    default BlockPos pos() {
        return tile().getBlockPos();
    }

    default void save(CompoundTag tag, HolderLookup.Provider registries) {
    }

    default void load(CompoundTag tag, HolderLookup.Provider registries) {
    }

    default Iterable<ItemStack> getDrops() {
        return List.of();
    }

    default VoxelShape getCollisionShape(CollisionContext context) {
        return Shapes.empty();
    }

    /** Whether this part and the other can share a tile; slotted parts cannot share a slot. */
    default boolean occlusionTest(MultiPart other) {
        return !(this instanceof SlottedPart a && other instanceof SlottedPart b)
            || (a.getSlotMask() & b.getSlotMask()) == 0;
    }

    /** Called once the part sits in its tile. */
    default void onAdded() {
    }

    /** Called when another part of the tile was added or changed; null when the whole tile changed. */
    default void onPartChanged(@Nullable MultiPart part) {
    }

    default void onNeighborBlockChanged(BlockPos from) {
    }

    default void onChunkLoad(LevelChunk chunk) {
    }
}
