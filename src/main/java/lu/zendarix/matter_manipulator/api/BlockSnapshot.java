package lu.zendarix.matter_manipulator.api;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** Immutable target state, block-entity tag, and addon payloads for a planned destination. */
public final class BlockSnapshot {
    private final BlockState state;
    private final CompoundTag blockEntity;
    private final CompoundTag payloads;

    /**
     * Both tags are copied on the way in, and the getters copy on the way out. A caller can never
     * mutate the snapshot after construction. Null arguments throw NullPointerException.
     */
    public BlockSnapshot(BlockState state, CompoundTag blockEntity, CompoundTag payloads) {
        this.state = Objects.requireNonNull(state, "state");
        this.blockEntity = Objects.requireNonNull(blockEntity, "blockEntity").copy();
        this.payloads = Objects.requireNonNull(payloads, "payloads").copy();
    }

    public BlockState state() {
        return this.state;
    }

    public CompoundTag blockEntity() {
        return this.blockEntity.copy();
    }

    /** Returns a defensive copy of one installed addon's prepared payload. */
    public CompoundTag payload(ResourceLocation id) {
        // Payloads are keyed by the id's string form, for example "matter_manipulator:foo". An id
        // with no entry yields an empty tag, not null.
        return this.payloads.getCompound(Objects.requireNonNull(id, "id").toString()).copy();
    }
}
