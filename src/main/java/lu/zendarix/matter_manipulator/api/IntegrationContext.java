package lu.zendarix.matter_manipulator.api;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Per-operation views passed into integration callbacks.
 */
public final class IntegrationContext {
    /**
     * This class only groups the context record types and is never instantiated.
     */
    private IntegrationContext() {
    }

    /** World position and captured state supplied to capture callbacks. */
    public record Capture(ServerLevel level,
                          BlockPos pos,
                          BlockState state,
                          @Nullable BoundingBox selection,
                          @Nullable DirectionTransform transform) {
        /** Captures an in-world position without a selected area. */
        public Capture(ServerLevel level, BlockPos pos, BlockState state) {
            // With no selection, inSelection is false for every peer. With no transform,
            // transform() returns null.
            this(level, pos, state, null, null);
        }

        public Capture(ServerLevel level, BlockPos pos, BlockState state, @Nullable BoundingBox selection) {
            this(level, pos, state, selection, null);
        }

        @Nullable
        public BlockEntity blockEntity() {
            // The world is read on each call, not at capture time. The result may be null, and may
            // differ between calls if the world changes.
            return this.level.getBlockEntity(this.pos);
        }

        public boolean inSelection(BlockPos peer) {
            // A null selection contains nothing, so every peer is outside it.
            return this.selection != null && this.selection.isInside(peer);
        }

        @Nullable
        public BoundingBox selection() {
            return this.selection;
        }

        @Nullable
        public DirectionTransform transform() {
            return this.transform;
        }
    }

    /** Destination state before side effects. The existing block entity is only exposed when
     * {@code purpose} is {@link PlacementPurpose#RECONFIGURE}. */
    public record SideEffects(ServerLevel level, BlockPos pos, BlockState state,
                              PlacementPurpose purpose) {
        @Nullable
        public BlockEntity blockEntity() {
            // For any purpose other than RECONFIGURE this is null, even when a block entity exists
            // at pos.
            return this.purpose == PlacementPurpose.RECONFIGURE
                    ? this.level.getBlockEntity(this.pos)
                    : null;
        }
    }

    /** Source and target state of a block exchanged at one position. */
    public record Exchange(ServerLevel level, BlockPos pos, BlockState sourceState,
                           BlockState targetState) {
        @Nullable
        public BlockEntity blockEntity() {
            return this.level.getBlockEntity(this.pos);
        }
    }

    /** Destination, actor, refund funnel, purpose, deferral hook, and refusal outlets for application. */
    public record Apply(ServerLevel level,
                        BlockPos pos,
                        BlockState state,
                        ServerPlayer player,
                        Consumer<ItemStack> refund,
                        PlacementPurpose purpose,
                        Consumer<Runnable> afterTick,
                        Consumer<Component> rejection,
                        Consumer<String> warning) {
        /**
         * In the short form, reasons passed to reject and keys passed to warn are discarded.
         */
        public Apply(ServerLevel level,
                     BlockPos pos,
                     BlockState state,
                     ServerPlayer player,
                     Consumer<ItemStack> refund,
                     PlacementPurpose purpose,
                     Consumer<Runnable> afterTick) {
            this(level, pos, state, player, refund, purpose, afterTick,
                    reason -> {},
                    translationKey -> {});
        }

        @Nullable
        public BlockEntity blockEntity() {
            return this.level.getBlockEntity(this.pos);
        }

        /** Reports a rejection reason and returns {@link BlockIntegration.ApplyResult#REJECTED_UNCHANGED}. */
        public BlockIntegration.ApplyResult reject(Component reason) {
            // Meant to be used as "return context.reject(reason);", so the reported reason and the
            // result always agree. A null reason throws before anything is reported.
            this.rejection.accept(Objects.requireNonNull(reason, "reason"));
            return BlockIntegration.ApplyResult.REJECTED_UNCHANGED;
        }

        /** Shows a localized warning without changing the operation result. */
        public void warn(String translationKey) {
            this.warning.accept(Objects.requireNonNull(translationKey, "translationKey"));
        }

        /** Hands a copy of a non-empty stack to the refund funnel. */
        public void refund(ItemStack stack) {
            // Empty stacks are dropped. A copy is passed on, so later changes to the caller's
            // stack do not alter the refund.
            if (!stack.isEmpty())
                this.refund.accept(stack.copy());
        }

        /** Schedules work to run after the current tick. */
        public void afterTick(Runnable work) {
            // A null task fails here, when it is scheduled, rather than later when the queue runs.
            this.afterTick.accept(Objects.requireNonNull(work, "work"));
        }
    }

    /** Source state and directional transform for payload processing. */
    public record Transform(BlockState state, DirectionTransform transform) {
    }

    /** Player and tool for storage access. */
    public record Storage(ServerPlayer player, ItemStack tool) {
    }

    /** Destination of a direct block transfer. */
    public record Transfer(ServerLevel level, BlockPos pos, BlockState state) {
    }

    /** Final destination of a direct block transfer and whether it was committed. */
    public record Transferred(ServerLevel level, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity,
                              boolean committed) {
        /**
         * Returns the stored entity rather than a world lookup, unlike the other contexts. It may
         * be null.
         */
        @Nullable
        public BlockEntity blockEntity() {
            return this.blockEntity;
        }
    }

    /** Block-entity relocation source, destination, transform, and pending destination map. */
    public record Relocation(BlockState state,
                             ResourceKey<Level> dimension,
                             BlockPos source,
                             BlockPos destination,
                             DirectionTransform transform,
                             Function<BlockPos, @Nullable BlockPos> destinations) {
        @Nullable
        public BlockPos destinationOf(BlockPos sourcePos) {
            // Null means the source position has no pending destination.
            return this.destinations.apply(sourcePos);
        }
    }

    /** Removed block, player, and drop handling. */
    public record Removal(ServerLevel level,
                          BlockPos pos,
                          BlockState state,
                          ServerPlayer player,
                          boolean collectDrops,
                          Consumer<ItemStack> dropSink) {
        @Nullable
        public BlockEntity blockEntity() {
            return this.level.getBlockEntity(this.pos);
        }
    }

    /** Target state and optional captured snapshot. */
    public record Placement(BlockState target, @Nullable BlockSnapshot captured) {
        @Nullable
        public BlockSnapshot captured() {
            return this.captured;
        }
    }

    /** Target state, optional captured snapshot, and placement purpose. */
    public record Preparation(BlockState target, @Nullable BlockSnapshot captured,
                              PlacementPurpose purpose) {
        @Nullable
        public BlockSnapshot captured() {
            return this.captured;
        }
    }

    /** Attempted cable cell, its line directions, and an optional template snapshot. */
    public record Cable(ServerLevel level,
                        BlockPos pos,
                        BlockState target,
                        Set<Direction> lineDirections,
                        @Nullable BlockSnapshot template) {
        public Cable {
            // The copy is immutable, so later edits to the caller's set cannot change it. It
            // throws on null elements.
            lineDirections = Set.copyOf(lineDirections);
        }

        @Nullable
        public BlockEntity blockEntity() {
            return this.level.getBlockEntity(this.pos);
        }

        /**
         * Without a template, every id yields an empty tag. That is the same result as a template
         * lacking that id.
         */
        public CompoundTag payload(ResourceLocation id) {
            if (this.template == null)
                return new CompoundTag();
            return this.template.payload(id);
        }

        @Nullable
        public BlockSnapshot template() {
            return this.template;
        }
    }

    /** Existing block considered for reuse by a cable route. */
    public record CableReuse(BlockGetter level, BlockPos pos, BlockState existing,
                             BlockState target,
                             @Nullable BlockSnapshot template) {
        @Nullable
        public BlockEntity blockEntity() {
            // Read through a BlockGetter, which need not be a server level.
            return this.level.getBlockEntity(this.pos);
        }

        public CompoundTag payload(ResourceLocation id) {
            return this.template == null ? new CompoundTag() : this.template.payload(id);
        }

        @Nullable
        public BlockSnapshot template() {
            return this.template;
        }
    }

    /** Cable site with its target state and optional template snapshot. */
    public record CableSite(Level level, BlockPos pos, BlockState target,
                            @Nullable BlockSnapshot template) {
        public CompoundTag payload(ResourceLocation id) {
            return this.template == null ? new CompoundTag() : this.template.payload(id);
        }

        @Nullable
        public BlockSnapshot template() {
            return this.template;
        }
    }

    /** Requesting player, tool, and item demands for a crafting request. */
    public record Crafting(ServerPlayer player, ItemStack tool, List<ItemDemand> demands) {
        public Crafting {
            // The copy is immutable and rejects null demands.
            demands = List.copyOf(demands);
        }
    }
}
