/*
 * Holds one captured block as a state spec plus block-entity and compat tags, where an empty tag
 * means none. The record copies both tags on construction, and the overridden accessors return
 * copies, so callers never share these tag objects. transformed passes the state, the compat tag
 * and the block entity through the integration dispatcher for a tool transform, timing each step
 * with PlanStats. save and fromTag round-trip a three-key tag form.
 */
package lu.zendarix.matter_manipulator.common.state;

import java.util.Optional;

import lu.zendarix.matter_manipulator.api.BlockSnapshot;
import lu.zendarix.matter_manipulator.common.build.PlanStats;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public record CapturedBlock(BlockStateSpec state, CompoundTag blockEntity, CompoundTag compat) {
    private static final String TAG_STATE = "state";
    private static final String TAG_BLOCK_ENTITY = "block_entity";
    private static final String TAG_COMPAT = "compat";

    /**
     * Null tags become empty compounds, so the rest of the record never needs to null-check them.
     */
    public CapturedBlock {
        blockEntity = blockEntity == null ? new CompoundTag() : blockEntity.copy();
        compat = compat == null ? new CompoundTag() : compat.copy();
    }

    public static CapturedBlock simple(BlockState state) {
        return new CapturedBlock(BlockStateSpec.fromState(state), new CompoundTag(), new CompoundTag());
    }

    public BlockSnapshot snapshot() {
        return new BlockSnapshot(state.resolve(), blockEntity, compat);
    }

    public boolean hasBlockEntity() {
        return !blockEntity.isEmpty();
    }

    public boolean hasCompat() {
        return !compat.isEmpty();
    }

    /**
     * Compares against the stored tag directly, which avoids the copy the compat accessor would
     * make.
     */
    public boolean compatEquals(CompoundTag other) {
        return compat.equals(other);
    }

    public CompoundTag blockEntity() {
        return blockEntity.copy();
    }

    public CompoundTag compat() {
        return compat.copy();
    }

    /**
     * Returns empty when the dispatcher finds no transformed state for this block. The resolve
     * call throws if the block id is unregistered.
     */
    public Optional<CapturedBlock> transformed(ToolTransform transform) {
        PlanStats.count(PlanStats.Counter.BLOCK_TRANSFORMS);
        var sourceState = state.resolve();
        long stateStart = PlanStats.start();
        Optional<BlockState> newState = IntegrationDispatcher.transformStateApproximately(sourceState, transform);
        PlanStats.end(PlanStats.Section.TRANSFORM_STATE, stateStart);
        if (newState.isEmpty()) {
            return Optional.empty();
        }

        long compatStart = PlanStats.start();
        CompoundTag newCompat = IntegrationDispatcher.transform(sourceState, compat, transform);
        PlanStats.end(PlanStats.Section.TRANSFORM_COMPAT, compatStart);
        long blockEntityStart = PlanStats.start();
        // Empty block-entity data and identity transforms skip the dispatcher and reuse the stored
        // tag, which the constructor then copies again.
        CompoundTag newBlockEntity = blockEntity.isEmpty()
                ? blockEntity
                : transform.isIdentity()
                ? blockEntity
                : IntegrationDispatcher.transformBlockEntity(sourceState, blockEntity, transform);
        PlanStats.end(PlanStats.Section.TRANSFORM_BLOCK_ENTITY, blockEntityStart);
        return Optional.of(new CapturedBlock(BlockStateSpec.fromState(newState.get()), newBlockEntity, newCompat));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.put(TAG_STATE, state.save());
        tag.put(TAG_BLOCK_ENTITY, blockEntity.copy());
        tag.put(TAG_COMPAT, compat.copy());
        return tag;
    }

    public static Optional<CapturedBlock> fromTag(CompoundTag tag) {
        if (!tag.contains(TAG_STATE)) {
            return Optional.empty();
        }
        // An unparseable block id in the state tag gives empty. Missing block-entity or compat
        // entries become empty tags.
        return BlockStateSpec.fromTag(tag.getCompound(TAG_STATE)).map(state -> new CapturedBlock(
                state,
                tag.getCompound(TAG_BLOCK_ENTITY),
                tag.getCompound(TAG_COMPAT)
        ));
    }
}
