// Stand-in for GTCEu's PipeBlockEntity: a pipe's connection and blocked-side masks (bit n is the Direction of ordinal n), paint and covers, only what this mod calls.
package com.gregtechceu.gtceu.api.blockentity;

import com.gregtechceu.gtceu.api.block.PipeBlock;
import com.gregtechceu.gtceu.api.cover.CoverBehavior;
import com.gregtechceu.gtceu.api.pipenet.IPipeNode;
import com.lowdragmc.lowdraglib.syncdata.IManagedStorage;
import com.lowdragmc.lowdraglib.syncdata.field.FieldManagedStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PipeBlockEntity<PipeType, NodeDataType> extends BlockEntity implements IPipeNode<PipeType, NodeDataType> {
    private final PipeCoverContainer coverContainer = new PipeCoverContainer(this);
    private final FieldManagedStorage rootStorage = new FieldManagedStorage();
    private int connections;
    private int blockedConnections;
    private int paintingColor = -1;

    public PipeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    public static boolean isConnected(int connections, Direction side) {
        return (connections & 1 << side.ordinal()) != 0;
    }

    public static boolean isFaceBlocked(int blockedConnections, Direction side) {
        return (blockedConnections & 1 << side.ordinal()) != 0;
    }

    private static int withSide(int mask, Direction side, boolean set) {
        return set ? mask | 1 << side.ordinal() : mask & ~(1 << side.ordinal());
    }

    public int getConnections() {
        return connections;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }

    public int getBlockedConnections() {
        return blockedConnections;
    }

    public void setBlockedConnections(int blockedConnections) {
        this.blockedConnections = blockedConnections;
    }

    @Override
    public boolean isConnected(Direction side) {
        return isConnected(connections, side);
    }

    public boolean isBlocked(Direction side) {
        return isFaceBlocked(blockedConnections, side);
    }

    /**
     * Opens or closes one side on the server. A neighbour pipe of another pipe type is never
     * joined. The neighbour pipe follows the change, unless this side closes behind a cover that
     * lets the pipe through or the neighbour has a cover on the facing side.
     */
    @Override
    public void setConnection(Direction side, boolean connected, boolean fromNeighbor) {
        Level level = getLevel();
        if (level == null || level.isClientSide() || isConnected(side) == connected) {
            return;
        }
        IPipeNode<?, ?> neighbour = level.getBlockEntity(getBlockPos().relative(side)) instanceof IPipeNode<?, ?> node ? node : null;
        if (connected && neighbour != null && neighbour.getPipeType().getClass() != getPipeType().getClass()) {
            return;
        }
        // Only the mask changes here, unlike GTCEu, which also updates its pipe net for this side;
        // this stub has no pipe net.
        connections = withSide(connections, side, connected);
        setChanged();
        if (fromNeighbor || neighbour == null) {
            return;
        }
        Direction facing = side.getOpposite();
        CoverBehavior cover = coverContainer.getCoverAtSide(side);
        boolean passesThrough = cover != null && cover.canPipePassThrough();
        if (connected || !passesThrough && neighbour.getCoverContainer().getCoverAtSide(facing) == null) {
            neighbour.setConnection(facing, connected, true);
        }
    }

    public void setBlocked(Direction side, boolean isBlocked) {
        // Unlike GTCEu, which also tells the pipe net that connections changed, this stub only
        // flips the bit and marks the block entity changed.
        blockedConnections = withSide(blockedConnections, side, isBlocked);
        setChanged();
    }

    @SuppressWarnings("unchecked")
    public PipeBlock<PipeType, NodeDataType, ?> getPipeBlock() {
        return (PipeBlock<PipeType, NodeDataType, ?>) getBlockState().getBlock();
    }

    @Override
    public PipeType getPipeType() {
        return getPipeBlock().pipeType;
    }

    @Override
    public PipeCoverContainer getCoverContainer() {
        return coverContainer;
    }

    @Override
    public int getPaintingColor() {
        return paintingColor;
    }

    @Override
    public void setPaintingColor(int color) {
        paintingColor = color;
        setChanged();
    }

    public IManagedStorage getRootStorage() {
        return rootStorage;
    }

    /** Sends the dirty fields to clients; here that only clears them. */
    public void syncNow(boolean force) {
        rootStorage.clearDirty();
    }

    public void notifyBlockUpdate() {
        Level level = getLevel();
        if (level != null) {
            level.updateNeighborsAt(getBlockPos(), getBlockState().getBlock());
        }
    }

    /** Asks clients to redraw the pipe; nothing is drawn here. */
    public void scheduleRenderUpdate() {
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("connections", connections);
        tag.putInt("blockedConnections", blockedConnections);
        tag.putInt("paintingColor", paintingColor);
        coverContainer.saveCovers(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        connections = tag.getInt("connections");
        blockedConnections = tag.getInt("blockedConnections");
        paintingColor = tag.contains("paintingColor") ? tag.getInt("paintingColor") : -1;
        coverContainer.loadCovers(tag, registries);
    }
}
