package lu.zendarix.matter_manipulator.common.build;

import lu.zendarix.matter_manipulator.MatterManipulator;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Single definition of what the manipulator may touch. */
public final class BlockPolicy {
    /** Blocks the manipulator may never touch; extendable by data pack. */
    public static final TagKey<Block> IMMOVABLE = BlockTags.create(MatterManipulator.id("immovable"));

    private BlockPolicy() {}

    public static boolean canManipulate(BlockGetter level, BlockPos pos, BlockState state) {
        // A negative destroy speed marks unbreakable blocks such as bedrock.
        return !state.is(IMMOVABLE) && state.getDestroySpeed(level, pos) >= 0f;
    }

    /** Level-free overload for callers without a world in scope; immovable is honoured regardless. */
    public static boolean canManipulate(BlockState state) {
        // Hardness is read against an empty getter at the origin. Position-dependent hardness is
        // not seen.
        return canManipulate(EmptyBlockGetter.INSTANCE, BlockPos.ZERO, state);
    }
}
