package lu.zendarix.matter_manipulator.api;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Full lifecycle integration for a block family, or a configurable cosmetic block.
 *
 * <p>Implement this interface when Matter Manipulator should preserve block-entity state,
 * apply reconfigurable cosmetic data, translate machine payloads, or provide compatibility
 * hooks for block operations. Every default keeps the block's ordinary behaviour.</p>
 */
public interface BlockIntegration {
    /**
     * Captures serializable block-entity state owned by this integration.
     */
    default CompoundTag capture(IntegrationContext.Capture context) {
        // An empty tag means this integration captures nothing extra.
        return new CompoundTag();
    }

    /**
     * Captures state when a block at one position is exchanged from a source state to a target state.
     */
    default CompoundTag captureExchange(IntegrationContext.Exchange context) {
        return new CompoundTag();
    }

    /**
     * Applies a payload to the destination.
     *
     * @return whether the payload was applied, rejected without change, or partially applied
     * with its resources settled
     */
    default ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
        // By default nothing is applied, so an integration that does not override this never
        // changes the destination.
        return ApplyResult.REJECTED_UNCHANGED;
    }

    /**
     * Whether an existing reconfigurable block may switch from the existing payload to the desired one.
     */
    default boolean canReconfigure(IntegrationContext.Placement context, CompoundTag existing, CompoundTag desired) {
        // By default no existing block is switched in place.
        return false;
    }

    /**
     * Reports other positions whose state will change when {@link
     * IntegrationContext.SideEffects#state() context.state()} is applied at
     * {@link IntegrationContext.SideEffects#pos() context.pos()}.
     */
    default Set<BlockPos> additionalChangedPositions(IntegrationContext.SideEffects context, CompoundTag payload) {
        // An empty set means only context.pos() is reported as changing.
        return Set.of();
    }

    /** Plans preparation for a placement; by default the payload stays unchanged. */
    default PlacementPreparationPlan preparation(IntegrationContext.Preparation context, CompoundTag payload) {
        return PlacementPreparationPlan.unchanged(payload);
    }

    /** Translates a serializable payload for a relative rotation or mirror without mutating it. */
    default CompoundTag transform(IntegrationContext.Transform context, CompoundTag payload) {
        // The caller gets a new tag, separate from the argument, so the source payload can be kept
        // and reused.
        return payload.copy();
    }

    /**
     * Converts a payload into the form a matter block stores. By default the payload is returned unchanged.
     */
    default CompoundTag portable(IntegrationContext.Placement context, CompoundTag payload) {
        // Unlike transform, this returns the same instance, so a caller that mutates the result
        // also mutates its input.
        return payload;
    }

    /** Returns the processed state; by default the given transformed state. */
    @Nullable
    default BlockState transformState(IntegrationContext.Transform context, @Nullable BlockState transformed) {
        return transformed;
    }

    /** Translates a block-entity payload for this hook's source and destination. */
    default CompoundTag relocateBlockEntity(IntegrationContext.Relocation context, CompoundTag blockEntity) {
        // Same instance is returned. This is only used when relocatesBlockEntity is true for the
        // state.
        return blockEntity;
    }

    /**
     * Whether this block state uses {@link #relocateBlockEntity}.
     */
    default boolean relocatesBlockEntity(BlockState state) {
        // False by default, so relocateBlockEntity is skipped unless a state opts in.
        return false;
    }

    /** Transforms one block-entity payload during a relative move. */
    default CompoundTag transformBlockEntity(IntegrationContext.Transform context, CompoundTag blockEntity) {
        // Same instance is returned, so the default leaves the payload exactly as given.
        return blockEntity;
    }

    /**
     * Whether this block state's block-entity payload goes through {@link #transformBlockEntity}.
     */
    default boolean transformsBlockEntity(BlockState state) {
        // True by default, unlike the relocation and creation switches, so every state goes
        // through transformBlockEntity. Its default is a no-op.
        return true;
    }

    /**
     * Whether {@link #createTransferredBlockEntity} constructs the block entity for this state.
     */
    default boolean createsTransferredBlockEntity(BlockState state) {
        // Paired with createTransferredBlockEntity. When this is false, that factory is not the
        // one building the entity.
        return false;
    }

    /** Creates one block entity for the destination state and processed payload. */
    @Nullable
    default BlockEntity createTransferredBlockEntity(IntegrationContext.Transfer context, CompoundTag blockEntity) {
        // Null means this integration builds no block entity for the destination.
        return null;
    }

    /**
     * Runs after a direct block transfer commits or rolls back.
     */
    default void afterTransfer(IntegrationContext.Transferred context) {
    }

    /** Localized explanation that the family cannot be removed, or {@code null} when allowed. */
    @Nullable
    default Component removalRefusal(BlockState state) {
        return null;
    }

    /** Localized explanation that this capture cannot be moved, or {@code null} when allowed. */
    @Nullable
    default Component moveRefusal(IntegrationContext.Capture context) {
        return null;
    }

    /**
     * Reports peer positions that must move together with this capture. An empty set means
     * no special group applies.
     */
    default Set<BlockPos> moveGroupPeers(IntegrationContext.Capture context) {
        return Set.of();
    }

    /**
     * Cleans up state before the block is removed.
     */
    default void beforeRemove(IntegrationContext.Removal context) {
    }

    /**
     * Reports whether a drop already carries the removed block's contents.
     */
    default boolean dropCarriesContents(IntegrationContext.Removal context, ItemStack drop) {
        // By default a drop is not treated as holding the block's contents.
        return false;
    }

    /**
     * Reports the resources one pending placement needs.
     */
    default PlacementRequirements placementRequirements(IntegrationContext.Placement context, CompoundTag payload) {
        // Defaults apply unless a family reports its own resources.
        return PlacementRequirements.defaults();
    }

    /**
     * Outcome of a payload application.
     *
     * <p>{@code REJECTED_UNCHANGED} means the block was left unchanged and rejected. {@code APPLIED}
     * means the payload was applied. {@code PARTIAL_RESOURCES_SETTLED} means the payload was applied
     * only in part and its resources were settled.</p>
     */
    enum ApplyResult {
        /**
         * Only REJECTED_UNCHANGED promises the destination was not touched. Both other results
         * mean something was applied.
         */
        APPLIED,
        REJECTED_UNCHANGED,
        PARTIAL_RESOURCES_SETTLED
    }
}
