/*
 * Groups three immutable record contexts handed to client preview integrations. One is for a
 * captured snapshot, one for a live world block mapped into the preview, and one for a static
 * render pass. Each carries the level, position, state and detail level, plus what that kind of
 * preview can supply.
 */
package lu.zendarix.matter_manipulator.api.client;

import java.util.Set;

import lu.zendarix.matter_manipulator.api.BlockSnapshot;
import lu.zendarix.matter_manipulator.api.DirectionTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Read-only client facts for preview integrations. */
public final class ClientIntegrationContext {
    private ClientIntegrationContext() {}

    /** A preview built from a captured snapshot. */
    public record CapturedPreview(
            Level level,
            BlockPos pos,
            BlockState state,
            @Nullable BlockSnapshot captured,
            Set<Direction> lineDirections,
            PreviewDetail detail) {
        public CapturedPreview {
            // Copies into an unmodifiable set, so later changes to the caller's set do not reach
            // the preview.
            lineDirections = Set.copyOf(lineDirections);
        }

        public CompoundTag payload(ResourceLocation id) {
            // Without a snapshot this returns a new empty tag, so callers get a non-null payload
            // either way.
            return captured == null ? new CompoundTag() : captured.payload(id);
        }

        /**
         * Returns the same field as the generated accessor; the override carries the nullable
         * annotation.
         */
        public @Nullable BlockSnapshot captured() {
            return captured;
        }
    }

    /** A real client block transformed into the preview frame. */
    public record WorldPreview(
            Level level,
            BlockPos sourcePos,
            BlockState sourceState,
            BlockPos previewPos,
            BlockState previewState,
            DirectionTransform transform,
            PreviewDetail detail) {
        public @Nullable BlockEntity sourceBlockEntity() {
            // Looked up from the level on each call, so it reflects whatever block entity is at
            // the source position right now.
            return level.getBlockEntity(sourcePos);
        }
    }

    /** The render context for a static preview pass. */
    public record StaticPreview(
            Level level,
            BlockAndTintGetter view,
            BlockPos pos,
            BlockState state,
            @Nullable BlockSnapshot captured,
            @Nullable BlockPos sourcePos,
            DirectionTransform transform,
            Set<Direction> lineDirections,
            PreviewDetail detail) {
        public StaticPreview {
            lineDirections = Set.copyOf(lineDirections);
        }

        public CompoundTag payload(ResourceLocation id) {
            return captured == null ? new CompoundTag() : captured.payload(id);
        }

        public @Nullable BlockEntity sourceBlockEntity() {
            // Null when the preview has no source position, without touching the level.
            return sourcePos == null ? null : level.getBlockEntity(sourcePos);
        }

        public @Nullable BlockSnapshot captured() {
            return captured;
        }

        public @Nullable BlockPos sourcePos() {
            return sourcePos;
        }
    }
}
