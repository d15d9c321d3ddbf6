// Stand-in for Minecraft's FluidState: a fluid with its amount, only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;

    FluidState(Fluid type, int amount, boolean source) {
        this.type = type;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source;
    }

    public int getAmount() {
        return amount;
    }

    public float getOwnHeight() {
        return amount / 9.0F;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        // Ignores level and pos: Minecraft gives a full block when the same fluid lies above,
        // while here the height is always amount / 9.
        return isEmpty() ? Shapes.empty() : Shapes.box(0, 0, 0, 1, getOwnHeight(), 1);
    }

    @Override
    public String toString() {
        return "FluidState{" + type.getClass().getSimpleName() + ", amount=" + amount + ", source=" + source + "}";
    }
}
