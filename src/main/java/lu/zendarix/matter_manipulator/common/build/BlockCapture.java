package lu.zendarix.matter_manipulator.common.build;

import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.state.BlockStateSpec;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Reads enough block state at plan time to carry out a change on whatever the world looks like then.
 *
 * <p>Block entity data is only captured for a move; every other purpose captures the block state and
 * integration data alone.
 */
public final class BlockCapture {

    private BlockCapture() {}

    public static CapturedBlock capture(ServerLevel level, BlockPos pos, CapturePurpose purpose) {
        // With no selection, the integrations capture this block without knowing what region is
        // being changed.
        return capture(level, pos, purpose, null);
    }

    /**
     * Captures one block, passing the region being changed to the integrations when that is known.
     */
    public static CapturedBlock capture(
            ServerLevel level, BlockPos pos, CapturePurpose purpose, @Nullable BoundingBox selection) {
        PlanStats.count(PlanStats.Counter.SOURCE_CAPTURES);
        BlockState state = level.getBlockState(pos);
        // Every purpose other than a move keeps this empty tag, so the captured block never gets a
        // null tag from here.
        CompoundTag blockEntity = new CompoundTag();
        // A block entity is carried only across a move, so its contents follow the block.
        if (purpose == CapturePurpose.MOVE_TRANSFER) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) {
                long started = PlanStats.start();
                // This reads the block entity's current contents. A later change to the block
                // entity is not reflected in this capture.
                blockEntity = be.saveWithFullMetadata(level.registryAccess());
                PlanStats.end(PlanStats.Section.CAPTURE_BLOCK_ENTITY, started);
            }
        }
        // Integration data is read at the same moment as the vanilla block.
        long started = PlanStats.start();
        var compat = IntegrationDispatcher.capture(level, pos, state, selection);
        PlanStats.end(PlanStats.Section.CAPTURE_INTEGRATION, started);
        return new CapturedBlock(BlockStateSpec.fromState(state), blockEntity, compat);
    }

    /**
     * Whether a block is one the Matter Manipulator may touch: not air and not a {@linkplain
     * BlockPolicy policy-protected block}.
     */
    public static boolean canCapture(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Air is rejected before the policy is consulted, so the policy never sees an air block.
        return !state.isAir() && BlockPolicy.canManipulate(level, pos, state);
    }
}
