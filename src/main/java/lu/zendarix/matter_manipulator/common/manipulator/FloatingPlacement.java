package lu.zendarix.matter_manipulator.common.manipulator;

import java.util.Optional;

import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Where marks land when floating placement is on: the block the look ray stops on, pushed one face outward, or the end point of the ray when it hits nothing. */
public final class FloatingPlacement {
    private FloatingPlacement() {}

    /** Length of the look ray: the stored floating distance when set, otherwise the player's block reach. */
    public static double distance(Player player, ToolState tool) {
        // A stored distance of zero or less counts as unset, so the player's reach is used
        // instead.
        int held = tool.floatingDistance();
        return held > 0 ? held : player.blockInteractionRange();
    }

    /** The position the player is aiming at. A hit block is nudged one step out of its hit face unless that would leave the build height or the world border; a miss yields the end of the ray. */
    public static BlockPos lookTarget(Player player, ToolState tool) {
        Level level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 reach = eye.add(player.getViewVector(1.0F).scale(distance(player, tool)));
        // Fluid.NONE lets the ray pass through water and lava; only block collision shapes stop
        // it.
        BlockHitResult hit = level.clip(new ClipContext(eye, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a miss, BlockPos.containing floors each coordinate of the ray's end point.
        if (hit.getType() != HitResult.Type.BLOCK) return BlockPos.containing(reach);
        BlockPos outward = hit.getBlockPos().relative(hit.getDirection());
        // The max build height is exclusive, hence >=. An outward block outside the world falls
        // back to the hit block itself.
        if (outward.getY() < level.getMinBuildHeight() || outward.getY() >= level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(outward)) return hit.getBlockPos();
        return outward;
    }

    /** The A/B/C anchors for the current mode, with the aimed point filled in when floating placement is on. Blueprint mode only uses its anchor from {@link PasteAnchor}. */
    public static Anchors anchors(Player player, ToolState tool) {
        if (tool.mode() == ManipulatorMode.BLUEPRINT) {
            return new Anchors(Optional.empty(), Optional.empty(), PasteAnchor.blueprintAnchor(tool, player.level().dimension()));
        }
        Optional<BlockPos> a = tool.coordA();
        Optional<BlockPos> b = tool.coordB();
        Optional<BlockPos> c = tool.coordC();
        if (!tool.floatingPlacement()) return new Anchors(a, b, c);
        Optional<BlockPos> aimed = Optional.of(lookTarget(player, tool));
        return switch (tool.mode()) {
            // A cylinder with B already stored takes the aim as its third point.
            case GEOMETRY -> b.isPresent() && tool.shape() == ShapeType.CYLINDER ? new Anchors(a, b, aimed)
                : new Anchors(a, aimed, c);
            case CABLE, EXCHANGE -> new Anchors(a, aimed, c);
            // Move and copy keep their stored anchors even with floating placement on. BLUEPRINT
            // already returned above but must be listed for the switch to be exhaustive.
            case MOVE, COPY, BLUEPRINT -> new Anchors(a, b, c);
        };
    }

    public record Anchors(Optional<BlockPos> a, Optional<BlockPos> b, Optional<BlockPos> c) {
    }

    public static final int MAX_DISTANCE = 256;
}
