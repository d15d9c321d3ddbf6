// Stand-in for Applied Energistics 2's WirelessAccessPointBlockEntity: an access point joined to a grid the host sets.
package appeng.blockentity.networking;

import appeng.api.implementations.blockentities.IWirelessAccessPoint;
import appeng.api.networking.IGrid;
import appeng.blockentity.AEBaseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class WirelessAccessPointBlockEntity extends AEBaseBlockEntity implements IWirelessAccessPoint {
    private @Nullable IGrid grid;
    /**
     * Range stays at whatever the host sets, 16 at first; in AE2 it is worked out from the
     * wireless boosters installed.
     */
    private double range = 16;
    private boolean active = true;

    public WirelessAccessPointBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setGrid(@Nullable IGrid grid) {
        this.grid = grid;
    }

    public void setRange(double range) {
        this.range = range;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public double getRange() {
        return range;
    }

    /** Active while switched on and joined to a grid. */
    @Override
    public boolean isActive() {
        return active && grid != null;
    }

    @Override
    public @Nullable IGrid getGrid() {
        return grid;
    }
}
