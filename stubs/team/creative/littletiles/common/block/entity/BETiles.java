// Stand-in for LittleTiles' BETiles: only what this mod calls.
package team.creative.littletiles.common.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import team.creative.littletiles.LittleTilesRegistry;
import team.creative.littletiles.common.block.little.tile.collection.LittleCollection;
import team.creative.littletiles.common.block.little.tile.parent.IParentCollection;
import team.creative.littletiles.common.block.little.tile.parent.StructureParentCollection;
import team.creative.littletiles.common.grid.LittleGrid;

/**
 * A block of little tiles. Saved as "grid" and "content": {"tiles": loose tiles, "children":
 * structure collections, each {"tiles", and "structure" for a main one or "coord" for a child}}.
 */
public class BETiles extends BlockEntity {
    private LittleGrid grid = LittleGrid.defaultGrid();
    private LittleCollection tiles = new LittleCollection();
    private final List<StructureParentCollection> structures = new ArrayList<>();

    public BETiles(BlockPos pos, BlockState state) {
        super(LittleTilesRegistry.BE_TILES_TYPE.get(), pos, state);
    }

    public LittleGrid getGrid() {
        return grid;
    }

    public void setGrid(LittleGrid grid) {
        this.grid = grid;
        setChanged();
    }

    /** The tiles that belong to no structure. */
    public LittleCollection tiles() {
        return tiles;
    }

    public Iterable<IParentCollection> structures() {
        return Collections.unmodifiableList(structures);
    }

    public void addStructure(StructureParentCollection structure) {
        structure.setOwner(this);
        structures.add(structure);
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        grid.set(tag);
        var content = new CompoundTag();
        content.put("tiles", LittleCollection.saveExtended(tiles));
        var children = new ListTag();
        for (var structure : structures) {
            var child = new CompoundTag();
            child.put("tiles", LittleCollection.saveExtended(structure.tiles()));
            if (structure.isMain()) {
                child.put("structure", structure.structureData().copy());
            } else {
                var coord = structure.coord();
                child.put("coord", new IntArrayTag(new int[]{coord.getX(), coord.getY(), coord.getZ()}));
            }
            children.add(child);
        }
        content.put("children", children);
        tag.put("content", content);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        grid = LittleGrid.getOrThrow(tag);
        var content = tag.getCompound("content");
        tiles = new LittleCollection();
        LittleCollection.loadExtended(tiles, content.getCompound("tiles"));
        structures.clear();
        var children = content.getList("children", Tag.TAG_COMPOUND);
        for (int i = 0; i < children.size(); i++) {
            var child = children.getCompound(i);
            var collection = new LittleCollection();
            LittleCollection.loadExtended(collection, child.getCompound("tiles"));
            StructureParentCollection structure;
            if (child.contains("structure", Tag.TAG_COMPOUND)) {
                structure = StructureParentCollection.main(collection, child.getCompound("structure").copy());
            } else {
                var coord = child.getIntArray("coord");
                if (coord.length != 3) continue;
                structure = StructureParentCollection.child(collection, new BlockPos(coord[0], coord[1], coord[2]));
            }
            structure.setOwner(this);
            structures.add(structure);
        }
    }
}
