// Stand-in for ProjectRed's BaseWirePart: a wire part and its connection mask.
package mrtjp.projectred.transmission.part;

import codechicken.multipart.api.MultipartType;
import codechicken.multipart.api.part.BaseMultipart;
import codechicken.multipart.api.part.MultiPart;
import codechicken.multipart.api.part.SlottedPart;
import codechicken.multipart.block.TileMultipart;
import codechicken.multipart.util.MultipartHelper;

import java.util.List;

import mrtjp.projectred.transmission.WireType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public abstract class BaseWirePart extends BaseMultipart implements SlottedPart {
    private final WireType wireType;
    /** The connections; the face and centre wires each lay the bits out in their own way. */
    protected int connMap;

    protected BaseWirePart(WireType wireType) {
        this.wireType = wireType;
    }

    public WireType getWireType() {
        return wireType;
    }

    public int getConnMap() {
        return connMap;
    }

    @Override
    public MultipartType<?> getType() {
        return wireType.getPartType();
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("connMap", connMap);
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        connMap = tag.getInt("connMap");
    }

    @Override
    public Iterable<ItemStack> getDrops() {
        return List.of(new ItemStack(wireType.getItem()));
    }

    /** Bare wire connects to every wire; insulated wires only to bare wire and their own colour. */
    public boolean connectsTo(BaseWirePart other) {
        int a = wireType.getColour();
        int b = other.getWireType().getColour();
        return a < 0 || b < 0 || a == b;
    }

    /** Works the connection mask out again from the tile and its neighbours, when in a level. */
    public void updateConnections() {
        if (!hasTile() || tile().getLevel() == null) return;
        int updated = computeConnMap();
        if (updated != connMap) {
            connMap = updated;
            tile().setChanged();
        }
    }

    protected abstract int computeConnMap();

    protected @Nullable TileMultipart tileAt(BlockPos pos) {
        var level = tile().getLevel();
        return level == null ? null : MultipartHelper.getOrConvertTile(level, pos);
    }

    @Override
    public void onAdded() {
        updateConnections();
    }

    @Override
    public void onPartChanged(@Nullable MultiPart part) {
        updateConnections();
    }

    @Override
    public void onNeighborBlockChanged(BlockPos from) {
        updateConnections();
    }

    @Override
    public void onChunkLoad(LevelChunk chunk) {
        updateConnections();
    }
}
