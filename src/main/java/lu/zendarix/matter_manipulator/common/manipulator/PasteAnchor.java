package lu.zendarix.matter_manipulator.common.manipulator;

import java.util.Optional;

import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The paste anchor (coordinate {@code C}) of copy, move and blueprint modes. In blueprint mode the anchor carries its own dimension; otherwise it shares the selection's. */
public final class PasteAnchor {
    private PasteAnchor() {}

    public enum State {
        /** Nothing to paste yet. */
        NONE,
        /** Something to paste, but no anchor placed. */
        FOLLOWING,
        /** The anchor is placed in this dimension. */
        PINNED
    }

    public static State state(ToolState tool, ResourceKey<Level> dimension) {
        ManipulatorMode mode = tool.mode();
        if (mode == ManipulatorMode.BLUEPRINT) {
            if (tool.blueprintRef().isEmpty()) return State.NONE;
            return blueprintAnchor(tool, dimension).isPresent() ? State.PINNED : State.FOLLOWING;
        }
        if (mode != ManipulatorMode.COPY && mode != ManipulatorMode.MOVE) return State.NONE;
        // Missing A or B, or a selection stored in another dimension, means nothing to paste. An
        // unset dimension counts as this one.
        if (tool.coordA().isEmpty() || tool.coordB().isEmpty() || tool.dimensionId().filter(d -> !d.equals(dimension.location())).isPresent()) return State.NONE;
        return tool.coordC().isPresent() ? State.PINNED : State.FOLLOWING;
    }

    /** The blueprint anchor, only while it was placed in {@code dimension}. */
    public static Optional<BlockPos> blueprintAnchor(ToolState tool, ResourceKey<Level> dimension) {
        // Empty when C has no stored dimension, even if coordC itself is set.
        return tool.coordDimension("C").filter(d -> d.equals(dimension.location())).flatMap(ignored -> tool.coordC());
    }

    /** Stores the paste anchor; in blueprint mode together with its dimension. */
    public static void setAnchor(ToolState tool, ResourceKey<Level> dimension, BlockPos anchor) {
        // Only blueprint mode records the anchor's dimension.
        if (tool.mode() == ManipulatorMode.BLUEPRINT) tool.setCoord("C", anchor, dimension);
        else tool.setCoord("C", anchor);
    }

    /** Places the anchor; false outside the following state. */
    public static boolean pin(ToolState tool, ResourceKey<Level> dimension, BlockPos anchor) {
        // Only a following anchor can be pinned; moving a pinned one needs unpin first.
        if (state(tool, dimension) != State.FOLLOWING) return false;
        setAnchor(tool, dimension, anchor);
        return true;
    }

    /** Clears the anchor; false when it is not pinned. */
    public static boolean unpin(ToolState tool, ResourceKey<Level> dimension) {
        if (state(tool, dimension) != State.PINNED) return false;
        tool.clearCoord("C");
        return true;
    }

    /** The size of the pasted content after the tool's transform: from the blueprint in blueprint mode, from the A/B selection otherwise (both must be set). */
    public static BlockPos transformedSize(ToolState tool) {
        if (tool.mode() == ManipulatorMode.BLUEPRINT) {
            // Blueprint size counts blocks, so subtracting one gives the extent used below. For
            // example, 5×3×5 becomes 4×2×4. Throws when no blueprint is set.
            return tool.transform().transformedSize(tool.blueprintRef().orElseThrow().size().offset(-1, -1, -1));
        }
        BlockPos a = tool.coordA().orElseThrow();
        BlockPos b = tool.coordB().orElseThrow();
        // Extent, not block count: corners (0,0,0) and (3,1,2) give (3,1,2) for a 4×2×3 box.
        BlockPos size = new BlockPos(Math.abs(a.getX() - b.getX()), Math.abs(a.getY() - b.getY()), Math.abs(a.getZ() - b.getZ()));
        return tool.transform().transformedSize(size);
    }

    /** Where a paste aimed at {@code hit} along {@code face} lands, next to the hit face. */
    public static BlockPos place(BlockPos hit, Direction face, BlockPos size) {
        // Halves round down: 4 and 5 both give 2. Only the axis of the face is offset, so coordC
        // centres the other horizontal axis on the hit. Example, EAST, hit x=10, size x=4: returns
        // x=13, coordC gives 11, spanning 11..15 next to the face. WEST gives 7, coordC 5,
        // spanning 5..9.
        int cx = size.getX() / 2;
        int cz = size.getZ() / 2;
        return switch (face) {
            case UP -> hit.above();
            // Puts the top one block under the hit: hit y=64, size y=2 gives 61, spanning 61..63.
            case DOWN -> hit.below(size.getY() + 1);
            case EAST -> new BlockPos(hit.getX() + 1 + cx, hit.getY(), hit.getZ());
            case WEST -> new BlockPos(hit.getX() - 1 - size.getX() + cx, hit.getY(), hit.getZ());
            case SOUTH -> new BlockPos(hit.getX(), hit.getY(), hit.getZ() + 1 + cz);
            case NORTH -> new BlockPos(hit.getX(), hit.getY(), hit.getZ() - 1 - size.getZ() + cz);
        };
    }

    /** The anchor corner for a paste whose bottom centre is {@code bottomCentre}. */
    public static BlockPos coordC(BlockPos bottomCentre, BlockPos size) {
        // Uses the same rounded-down halves as place, so the two cancel on X and Z.
        return bottomCentre.offset(-(size.getX() / 2), 0, -(size.getZ() / 2));
    }

    /** The dominant axis direction of the look vector. */
    public static Direction nudgeDirection(Vec3 look) {
        double ax = Math.abs(look.x);
        double ay = Math.abs(look.y);
        double az = Math.abs(look.z);
        // Vertical wins only when strictly larger than both horizontals. Horizontal ties go to X,
        // and a zero vector yields EAST.
        if (ay > ax && ay > az) return look.y > 0 ? Direction.UP : Direction.DOWN;
        return ax >= az ? (look.x >= 0 ? Direction.EAST : Direction.WEST) : (look.z > 0 ? Direction.SOUTH : Direction.NORTH);
    }
}
