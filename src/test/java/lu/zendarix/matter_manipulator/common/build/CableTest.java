/*
 * Exercises cable mode end to end through the Play harness: a picked block becomes the cable
 * material, two marks are routed by the pathfinder, and after the route mode is cycled the marks
 * become waypoints along straight edges. Each stage checks the chat lines, the glass placed in the
 * world, the glass left in the inventory and the charge spent.
 */
package lu.zendarix.matter_manipulator.common.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import host.Host;

import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Cables, in x 1100 to 1199. */
class CableTest {
    @Test
    void aPickedCableIsRoutedByThePathfinderOrAlongTheWaypoints() {
        try (Play play = new Play()) {
            Host host = play.host;
            play.hold(ModItems.MKI.get(), 1_000_000);
            host.give(new ItemStack(Items.GLASS, 20));
            play.press(MMKey.MODE_CABLE);
            BlockPos glass = new BlockPos(1100, 64, 0);
            host.setBlock(glass, Blocks.GLASS.defaultBlockState());
            host.moveTo(new Vec3(1100.5, 65, 0.5), 0, 0);
            host.lookAt(glass, Direction.UP);
            // Picking the glass while in cable mode stores it as the cable block, as the first
            // expected message shows.
            play.press(MMKey.PICK_BLOCK);

            // Marks on stone blocks shift to the free cell above them.
            BlockPos a = new BlockPos(1102, 64, 0), b = new BlockPos(1106, 64, 3);
            host.setBlock(a, Blocks.STONE.defaultBlockState());
            host.setBlock(b, Blocks.STONE.defaultBlockState());
            // Each mark lands on stone, so the stored points sit one above it, at 1102, 65, 0 and
            // 1106, 65, 3.
            play.mark(a);
            play.mark(b);
            assertEquals(List.of("Stored Cable as minecraft:glass.", "Stored A at 1102, 65, 0.", "Stored B at 1106, 65, 3."), play.messages());
            play.start(40);
            // Eight operations: the two points differ by 4 in x and 3 in z, so a face-connected
            // path needs 7 steps and therefore 8 cells.
            assertEquals(List.of("Queued 8 operations.", "Matter manipulation complete: 8 changed, 0 skipped."), play.messages());
            // The scan starts at y 65, so it skips the stone marks and the picked glass at y 64
            // and counts only cable cells.
            Set<BlockPos> path = GeometryTest.cells(host, a.offset(-2, 1, -2), b.offset(2, 3, 2), Blocks.GLASS);
            assertEquals(8, path.size());
            assertTrue(path.contains(a.above()) && path.contains(b.above()));
            // Each path cell must touch another path cell on a face, which holds for a connected
            // run of more than one cell.
            for (BlockPos cell : path) assertTrue(java.util.Arrays.stream(Direction.values()).anyMatch(d -> path.contains(cell.relative(d))), cell::toString);
            // 20 glass given, 8 placed, 12 left.
            assertEquals(12, play.count(Items.GLASS));
            // Each cable cell costs the tier's FE per block once.
            assertEquals(1_000_000 - 8 * ManipulatorTier.MKI.fePerBlock(), play.energy());

            // Edge routing: one waypoint is not a route; the second snaps to the first one's axis.
            play.press(MMKey.CYCLE_CABLE_ROUTE);
            // Clearing drops the earlier marks so the waypoint route starts from nothing.
            play.press(MMKey.CLEAR_SELECTION);
            BlockPos c = new BlockPos(1110, 64, 0), d = new BlockPos(1113, 64, 2);
            host.setBlock(c, Blocks.STONE.defaultBlockState());
            host.setBlock(d, Blocks.STONE.defaultBlockState());
            play.mark(c);
            // Starting with a single waypoint is refused, as the second message shows.
            play.start(5);
            // D lies at z 2, but the second point is stored at z 0 on the x axis through C, giving
            // a four-cell straight run from x 1110 to 1113.
            play.mark(d);
            assertEquals(List.of("Route point 1 stored at 1110, 65, 0; 1 cable blocks.", "Select at least two cable route points first.",
                    "Route point 2 stored at 1113, 65, 0; 4 cable blocks."), play.messages());
            play.start(40);
            assertEquals(List.of("Queued 4 operations.", "Matter manipulation complete: 4 changed, 0 skipped."), play.messages());
            assertEquals(Set.of(c.above(), c.offset(1, 1, 0), c.offset(2, 1, 0), c.offset(3, 1, 0)),
                    GeometryTest.cells(host, c.offset(-2, 0, -2), d.offset(2, 3, 2), Blocks.GLASS));
            // A finished route empties the waypoint list.
            assertEquals(List.of(), play.state().cableWaypoints());
            // Four more glass used: 12 minus 4 leaves 8.
            assertEquals(8, play.count(Items.GLASS));
        }
    }
}
