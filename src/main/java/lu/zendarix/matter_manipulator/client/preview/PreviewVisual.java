package lu.zendarix.matter_manipulator.client.preview;

import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Optional sampled block-entity material attached to a predicted preview slot. The tool transform
 * is retained because mode actions rotate or translate captured contents together with the state.
 */
sealed interface PreviewVisual
        permits PreviewVisual.Captured, PreviewVisual.FromSource, PreviewVisual.Exchange {
    /** Stable, already-captured data requiring no world position. */
    record Captured(CapturedBlock captured, int lineMask) implements PreviewVisual {}
    /** Source content transformed by movement, stacking, relocation, or built-in cloning. */
    record FromSource(
            BlockPos sourcePos,
            BlockState sourceState,
            int stamp,
            ToolTransform transform
    ) implements PreviewVisual {}
    /** Replaces the block at its position with the captured target. */
    public record Exchange(
            BlockPos pos,
            BlockState sourceState,
            int stamp,
            CapturedBlock target
    ) implements PreviewVisual {}
}
