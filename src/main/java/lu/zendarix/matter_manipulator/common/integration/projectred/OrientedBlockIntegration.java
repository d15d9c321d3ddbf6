package lu.zendarix.matter_manipulator.common.integration.projectred;

import codechicken.lib.vec.Rotation;

import lu.zendarix.matter_manipulator.api.BlockIntegration;
import lu.zendarix.matter_manipulator.api.DirectionTransform;
import lu.zendarix.matter_manipulator.api.IntegrationContext;

import mrtjp.projectred.core.block.ProjectRedBlock;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/// Turns the side and rotation of oriented ProjectRed blocks along with the move.
final class OrientedBlockIntegration implements BlockIntegration {
    static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("projectred_core", "orientation");

    static boolean isOriented(BlockState state) {
        return state.getBlock() instanceof ProjectRedBlock
            && (state.hasProperty(ProjectRedBlock.SIDE) || state.hasProperty(ProjectRedBlock.ROTATION));
    }

    @Override
    public @Nullable BlockState transformState(IntegrationContext.Transform context, @Nullable BlockState transformed) {
        // A state already rejected upstream stays null.
        if (transformed == null) return null;
        var state = context.state();
        var transform = context.transform();

        // Blocks with only a rotation turn about the down side
        if (!state.hasProperty(ProjectRedBlock.SIDE)) {
            // A rotation that would point up or down is kept as it was
            int horizontal = state.getValue(ProjectRedBlock.ROTATION);
            // The direction the rotation points to is found on the down side, moved, and then
            // measured back from down. Sides 0 and 1 are down and up, so moved < 2 means the turn
            // left the horizontal plane.
            int moved = PartTransforms.side(transform, Rotation.rotateSide(0, horizontal));
            return transformed.setValue(ProjectRedBlock.ROTATION, moved < 2 ? horizontal : Rotation.rotationTo(0, moved));
        }

        // The anchor side is moved by the same transform used for the rotation, so the two stay
        // consistent.
        int anchor = PartTransforms.side(transform, state.getValue(ProjectRedBlock.SIDE));
        var moved = transformed.setValue(ProjectRedBlock.SIDE, anchor);

        // Turn the side the rotation points to and measure it again from the new side
        if (!state.hasProperty(ProjectRedBlock.ROTATION)) return moved;
        // Both values come from the state before the move, because that pair defines the old
        // pointing side.
        int beforeOnWall = Rotation.rotateSide(state.getValue(ProjectRedBlock.SIDE), state.getValue(ProjectRedBlock.ROTATION));
        int turned = PartTransforms.side(transform, beforeOnWall);
        return moved.setValue(ProjectRedBlock.ROTATION, Rotation.rotationTo(anchor, turned));
    }

    @Override
    public CompoundTag transformBlockEntity(IntegrationContext.Transform context, CompoundTag blockEntity) {
        // The saved side byte is only rewritten for states that have a side, which keeps it in
        // step with the block state.
        if (context.state().hasProperty(ProjectRedBlock.SIDE) && blockEntity.contains("side", Tag.TAG_BYTE)) {
            blockEntity.putByte("side", (byte)PartTransforms.side(context.transform(), blockEntity.getByte("side")));
        }
        // Saved connections are cleared
        if (blockEntity.contains("connMap", Tag.TAG_LONG)) blockEntity.putLong("connMap", 0L);
        return blockEntity;
    }
}
