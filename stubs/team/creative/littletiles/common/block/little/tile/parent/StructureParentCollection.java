// Stand-in for LittleTiles' StructureParentCollection: only what this mod calls.
package team.creative.littletiles.common.block.little.tile.parent;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import team.creative.littletiles.common.block.entity.BETiles;
import team.creative.littletiles.common.block.little.tile.collection.LittleCollection;
import team.creative.littletiles.common.structure.LittleStructure;
import team.creative.littletiles.common.structure.exception.CorruptedConnectionException;
import team.creative.littletiles.common.structure.exception.NotYetConnectedException;

/**
 * The tiles of one structure inside a tiles block. The main collection holds the structure's
 * data; every other block of the structure holds a child collection with the offset to the main
 * block.
 */
public class StructureParentCollection implements IParentCollection {
    private final LittleCollection tiles;
    @Nullable
    private final CompoundTag structure;
    @Nullable
    private final BlockPos coord;
    @Nullable
    private BETiles owner;

    private StructureParentCollection(LittleCollection tiles, @Nullable CompoundTag structure, @Nullable BlockPos coord) {
        this.tiles = tiles;
        this.structure = structure;
        this.coord = coord;
    }

    /** The main collection, holding the structure's saved data ("id", "b" block offsets, links...). */
    public static StructureParentCollection main(LittleCollection tiles, CompoundTag structure) {
        return new StructureParentCollection(tiles, structure, null);
    }

    /** A child collection, {@code coord} away from its structure's main block. */
    public static StructureParentCollection child(LittleCollection tiles, BlockPos coord) {
        return new StructureParentCollection(tiles, null, coord.immutable());
    }

    /** Called by the block entity that holds this collection. */
    public void setOwner(BETiles owner) {
        this.owner = owner;
    }

    @Override
    public LittleCollection tiles() {
        return tiles;
    }

    public boolean isMain() {
        return structure != null;
    }

    /** The main collection's structure data, or null for a child. */
    @Nullable
    public CompoundTag structureData() {
        return structure;
    }

    /** The offset to the main block, or null for the main collection. */
    @Nullable
    public BlockPos coord() {
        return coord;
    }

    /** Where the structure's main block is. */
    public BlockPos getStructurePosition() {
        var pos = owner().getBlockPos();
        return coord == null ? pos : pos.offset(coord);
    }

    /** The structure, checked against the level: every block must be loaded and hold tiles. */
    public LittleStructure getStructure() throws CorruptedConnectionException, NotYetConnectedException {
        var level = owner().getLevel();
        if (level == null) throw new NotYetConnectedException();
        if (structure == null) {
            var main = getStructurePosition();
            if (!level.isLoaded(main)) throw new NotYetConnectedException();
            if (!(level.getBlockEntity(main) instanceof BETiles tiles)) throw new CorruptedConnectionException();
            for (var parent : tiles.structures()) {
                if (parent instanceof StructureParentCollection collection && collection.isMain()) return collection.getStructure();
            }
            throw new CorruptedConnectionException();
        }
        var built = new LittleStructure(owner().getBlockPos(), structure);
        for (var pos : built.positions()) {
            if (!level.isLoaded(pos)) throw new NotYetConnectedException();
            if (!(level.getBlockEntity(pos) instanceof BETiles)) throw new CorruptedConnectionException();
        }
        return built;
    }

    private BETiles owner() {
        if (owner == null) throw new IllegalStateException("Structure collection is not in a tiles block");
        return owner;
    }
}
