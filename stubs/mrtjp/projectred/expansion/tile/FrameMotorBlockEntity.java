// Stand-in for ProjectRed's frame motor block entity: remembers which neighbours it connects to.
package mrtjp.projectred.expansion.tile;

import codechicken.multipart.block.TileMultipart;

import mrtjp.projectred.core.tile.IConnectableBlockEntity;
import mrtjp.projectred.expansion.ProjectRedExpansion;
import mrtjp.projectred.transmission.part.BaseCenterWirePart;
import mrtjp.projectred.transmission.part.BaseFaceWirePart;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class FrameMotorBlockEntity extends BlockEntity implements IConnectableBlockEntity {
    /** Bit s: connected to the neighbour on side s. */
    private long connMap;

    public FrameMotorBlockEntity(BlockPos pos, BlockState state) {
        super(ProjectRedExpansion.FRAME_MOTOR_TILE.get(), pos, state);
    }

    public long getConnMap() {
        return connMap;
    }

    /** A side connects to another connectable block, or to a wire next to it that touches this block. */
    @Override
    public void updateExternals() {
        var level = getLevel();
        if (level == null) return;
        long map = 0;
        for (var side : Direction.values()) {
            var neighbour = level.getBlockEntity(getBlockPos().relative(side));
            boolean connected = neighbour instanceof IConnectableBlockEntity;
            if (neighbour instanceof TileMultipart tile) {
                for (var part : tile.getPartList()) {
                    if (part instanceof BaseCenterWirePart
                        || part instanceof BaseFaceWirePart wire && wire.getSide() == side.getOpposite().get3DDataValue()) {
                        connected = true;
                    }
                }
            }
            if (connected) map |= 1L << side.get3DDataValue();
        }
        if (map != connMap) {
            connMap = map;
            setChanged();
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        connMap = tag.getLong("connMap");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("connMap", connMap);
    }
}
