/*
 * Drives geometry mode through the Play harness: marks set the corners, a start queues one
 * operation per cell, and the build runs over the following ticks. The tests cover the block
 * captured by the first mark, the four shapes, tier limits on modes, range and FE, remove modes, a
 * second start while a job runs, the job stopping when its tool leaves the hand, and marks set in
 * the air. The build helper resets the selection, marks its points on short-lived stones and
 * gathers the stone cells afterwards, and cells scans a box for one block kind.
 */
package lu.zendarix.matter_manipulator.common.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import host.Host;

import lu.zendarix.matter_manipulator.client.ClientEvents;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.manipulator.BlockSlot;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.registry.ModItems;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Marks and geometry, in x 1000 to 1099. */
class GeometryTest {
    @Test
    void marksThenSneakUseBuildTheCuboidFromTheInventoryAndTheCharge() {
        try (Play play = new Play()) {
            Host host = play.host;
            BlockPos a = new BlockPos(1000, 64, 0), b = new BlockPos(1002, 64, 2);
            host.setBlock(a, Blocks.STONE.defaultBlockState());
            host.setBlock(b, Blocks.DIRT.defaultBlockState());
            play.hold(ModItems.MKI.get(), 1_000_000);
            host.give(new ItemStack(Items.STONE, 5));

            // Starting with no marks only yields the hint.
            play.start(5);
            assertEquals(List.of("Mark the required coordinates first."), play.messages());

            play.mark(a);
            play.mark(b);
            assertEquals(List.of("Stored A at 1000, 64, 0.", "Stored B at 1002, 64, 2."), play.messages());
            // The server synced the marks and the block captured by the first one to the client's copy.
            ToolState client = ToolState.get(host.clientPlayer().getMainHandItem());
            assertEquals(Optional.of(a), client.coordA());
            assertEquals(Optional.of(b), client.coordB());
            // The first mark captured A's stone into the volume slot, and the client's copy of the
            // tool state sees it.
            assertEquals(Blocks.STONE.defaultBlockState(), client.slot(BlockSlot.VOLUME).orElseThrow().resolve());

            // Each placement of the captured stone costs twice the tier's FE per block.
            // Nine cells: A already holds stone, B's dirt stays (remove mode None), five stones cover five cells.
            play.start(40);
            List<String> messages = play.messages();
            // The 3 by 1 by 3 box has nine cells: A counts as already in place, B's dirt is
            // skipped as occupied, five stones fill five cells and the last two lack items, so 5
            // changed and 3 skipped.
            assertEquals(List.of("Queued 9 operations.", "Matter manipulation complete: 5 changed, 3 skipped.",
                    "1 positions already held the planned block and were left untouched.",
                    "Skipped: 1 x occupied, and remove mode None keeps existing blocks; 2 x missing items."), messages.subList(0, 4));
            // The fifth line lists the missing items; only its start is fixed.
            assertTrue(messages.get(4).startsWith("Missing copied components: 2x "), messages.get(4));
            // Six stone cells: the five placed plus A.
            assertEquals(6, cells(host, a, b, Blocks.STONE).size());
            assertEquals(Blocks.DIRT, host.block(b).getBlock());
            assertEquals(0, play.count(Items.STONE));
            // Five placements at twice the per-block FE each.
            assertEquals(1_000_000 - 5 * 2 * ManipulatorTier.MKI.fePerBlock(), play.energy());
        }
    }

    @Test
    void theFourShapesPlaceTheirCellsAndCreativeTakesNothing() {
        try (Play play = new Play()) {
            Host host = play.host;
            // Creative mode and a tool with no charge; the final checks show that no stone and no
            // FE are taken.
            host.creative(true);
            play.hold(ModItems.MKIII.get(), 0);
            host.give(new ItemStack(Items.STONE, 64));

            // Cuboid, the default shape: a 2x2x2 box.
            BlockPos a = new BlockPos(1010, 64, 10), b = new BlockPos(1011, 65, 11);
            // A 2 by 2 by 2 cuboid from A to B holds all eight cells.
            assertEquals(Set.of(a, b, new BlockPos(1011, 64, 10), new BlockPos(1010, 64, 11), new BlockPos(1011, 64, 11),
                    new BlockPos(1010, 65, 10), new BlockPos(1011, 65, 10), new BlockPos(1010, 65, 11)), build(play, a, b));

            // The first cycle turns the cuboid into a line: A to B spans 4 in x and 2 in y, giving
            // one cell per x step, five cells, with y going 64, 65, 65, 66, 66.
            play.press(MMKey.CYCLE_SHAPE);
            a = new BlockPos(1020, 64, 10);
            b = new BlockPos(1024, 66, 10);
            assertEquals(Set.of(a, new BlockPos(1021, 65, 10), new BlockPos(1022, 65, 10), new BlockPos(1023, 66, 10), b),
                    build(play, a, b));

            // A 3x3x3 ellipsoid leaves out the eight corners.
            play.press(MMKey.CYCLE_SHAPE);
            a = new BlockPos(1030, 64, 10);
            b = new BlockPos(1032, 66, 12);
            Set<BlockPos> ellipsoid = build(play, a, b);
            // The 27 cells of the 3 by 3 by 3 box minus its 8 corners leaves 19.
            assertEquals(19, ellipsoid.size());
            assertTrue(ellipsoid.contains(new BlockPos(1031, 65, 10)) && !ellipsoid.contains(a) && !ellipsoid.contains(b));

            // A cylinder of radius 2 around A, two layers high up to C: 13 cells a layer.
            play.press(MMKey.CYCLE_SHAPE);
            a = new BlockPos(1042, 64, 12);
            b = new BlockPos(1044, 64, 12);
            // B lies 2 from A along x and sets the radius; the third mark sets the height, one
            // layer above A.
            Set<BlockPos> cylinder = build(play, a, b, new BlockPos(1042, 65, 12));
            // A disc of radius 2 holds the 13 cells whose dx squared plus dz squared is at most 4,
            // and two layers make 26.
            assertEquals(26, cylinder.size());
            // On the upper layer the cell 2 west of A at dz 0 is inside the disc, while on the
            // lower layer the cell at dx -2, dz -1 gives 4 plus 1, which is outside.
            assertTrue(cylinder.contains(new BlockPos(1040, 65, 12)) && !cylinder.contains(new BlockPos(1040, 64, 11)));

            // All 64 stones remain because creative takes nothing.
            assertEquals(64, play.count(Items.STONE));
            assertEquals(0, play.energy());
        }
    }

    @Test
    void theTierDecidesModesRemovalAndRangeAndTheBuildStopsWhenTheChargeRunsOut() {
        try (Play play = new Play()) {
            Host host = play.host;
            play.hold(ModItems.PROTOTYPE.get(), 1_000_000);
            BlockPos a = new BlockPos(1050, 64, 20), b = new BlockPos(1051, 64, 20);
            host.setBlock(a, Blocks.STONE.defaultBlockState());
            host.setBlock(b, Blocks.STONE.defaultBlockState());
            play.mark(a);
            play.mark(b);
            // Drains the mark messages so the next assertion sees only what follows.
            play.messages();

            // Of the inputs from here to the mode key, only two chat lines result: a Geometry
            // refusal and then a Copy refusal.
            play.press(MMKey.CYCLE_REMOVE);
            play.start(5);
            play.press(MMKey.CYCLE_REMOVE);
            play.press(MMKey.CYCLE_REMOVE);
            // Control held during the copy key makes it Ctrl+C, which asks for copy mode.
            host.holdRawKey(GLFW.GLFW_KEY_LEFT_CONTROL, true);
            host.press(ClientEvents.COPY);
            host.tick();
            host.holdRawKey(GLFW.GLFW_KEY_LEFT_CONTROL, false);
            play.start(5);
            play.press(MMKey.MODE_GEOMETRY);
            assertEquals(List.of("This manipulator tier cannot use Geometry mode.", "This manipulator tier cannot use Copy mode."),
                    play.messages());

            // A mark 40 blocks away is past the prototype's 32.
            BlockPos far = new BlockPos(1091, 64, 20);
            host.setBlock(far, Blocks.STONE.defaultBlockState());
            // Clears the earlier marks so A and the far point become the new corners.
            play.press(MMKey.CLEAR_SELECTION);
            play.mark(a);
            play.mark(far);
            play.messages();
            play.start(5);
            // The start is refused for range before anything is queued.
            assertEquals(List.of("A marked coordinate is farther than this tier's 32-block range."), play.messages());

            // A charge for two placements of a five-block line.
            play.hold(ModItems.MKI.get(), 2 * 2 * ManipulatorTier.MKI.fePerBlock());
            host.give(new ItemStack(Items.STONE, 10));
            // One cycle gives the line shape, as in the shape test.
            play.press(MMKey.CYCLE_SHAPE);
            BlockPos end = new BlockPos(1056, 64, 20);
            host.setBlock(end, Blocks.STONE.defaultBlockState());
            play.mark(b);
            play.mark(end);
            play.messages();
            // B to the end block is six cells along x; B and the end already hold stone, so four
            // need stone, and FE runs out after two.
            play.start(20);
            assertEquals(List.of("Queued 6 operations.", "Not enough FE."), play.messages());
            // Five stone cells from A to the end: A, B, the end and the two placed.
            assertEquals(5, cells(host, a, end, Blocks.STONE).size());
            // 10 given, 2 used.
            assertEquals(8, play.count(Items.STONE));
            assertEquals(0, play.energy());
        }
    }

    @Test
    void removeModeAllClearsTheCellsFirstAndARunningBuildRefusesAnotherAndStopsWithoutItsTool() {
        try (Play play = new Play()) {
            Host host = play.host;
            play.hold(ModItems.MKI.get(), 1_000_000);
            host.give(new ItemStack(Items.STONE, 64));
            BlockPos a = new BlockPos(1070, 64, 50), b = new BlockPos(1071, 64, 51);
            host.setBlock(a, Blocks.STONE.defaultBlockState());
            host.setBlock(b, Blocks.DIRT.defaultBlockState());
            host.setBlock(new BlockPos(1071, 64, 50), Blocks.OAK_LOG.defaultBlockState());
            play.mark(a);
            play.mark(b);
            // Two presses from the default reach remove mode All, so the dirt and the log are
            // taken out before stone goes in.
            play.press(MMKey.CYCLE_REMOVE);
            play.press(MMKey.CYCLE_REMOVE);
            play.start(20);
            // All four cells of the 2 by 1 by 2 box end as stone.
            assertEquals(4, cells(host, a, b, Blocks.STONE).size());
            // The removed dirt and log return as items; three stones fill the dirt, log and empty
            // cells, while A already held stone.
            assertEquals(List.of(1, 1, 64 - 3), List.of(play.count(Items.DIRT), play.count(Items.OAK_LOG), play.count(Items.STONE)));

            // The prototype lays three blocks a tick: a 10 x 10 floor is still going when the player starts again.
            play.hold(ModItems.PROTOTYPE.get(), 1_000_000);
            host.give(new ItemStack(Items.STONE, 64));
            // Two more stacks so the stone supply does not limit the 100-cell floor.
            host.give(new ItemStack(Items.STONE, 64));
            BlockPos c = new BlockPos(1080, 64, 50), d = new BlockPos(1089, 64, 59);
            host.setBlock(c, Blocks.STONE.defaultBlockState());
            host.setBlock(d, Blocks.STONE.defaultBlockState());
            play.mark(c);
            play.mark(d);
            play.messages();
            // start(0) queues the job without giving it ticks; start(1) then tries again while it
            // runs.
            play.start(0);
            play.start(1);
            // The status line adds up: 35 of 100 left, with 64 changed and 1 already in place
            // accounting for the other 65.
            assertEquals(List.of("Queued 100 operations.", "A Matter Manipulator Geometry job is still active (working): 35 of 100 operations left; "
                    + "64 changed, 0 skipped, 1 already in place; last change 0 ticks ago; last result: changed."), play.messages());
            // Emptying the main hand takes the tool away, and the job stops within the next five
            // ticks.
            host.hold(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            host.ticks(5);
            assertEquals(List.of("Build stopped: the Matter Manipulator that started it is no longer in your inventory (67 changed, 0 skipped)."),
                    play.messages());
            // 69 stone cells: 67 placed plus C and D, which held stone already.
            assertEquals(69, cells(host, c, d, Blocks.STONE).size());
        }
    }

    @Test
    void withFloatingPlacementAUseInTheAirMarksAndTheAimIsTheSecondCorner() {
        try (Play play = new Play()) {
            Host host = play.host;
            host.creative(true);
            play.hold(ModItems.MKIII.get(), 0);
            // Floating placement lets a use in the air set a mark.
            play.press(MMKey.TOGGLE_FLOATING_PLACEMENT);
            // Looking straight up, the mark lands a reach (4.5 blocks) above the eyes.
            host.moveTo(new Vec3(1060.5, 64, 30.5), 0, -90);
            // The eyes sit 1.62 above the feet at y 64, and 65.62 plus the 4.5 reach gives y
            // 70.12, stored as 70.
            host.use();
            // The start is refused because the air mark captured no block for the Volumes slot.
            play.start(5);
            assertEquals(List.of("Stored A at 1060, 70, 30.", "No block is configured for Volumes."), play.messages());

            BlockPos stone = new BlockPos(1063, 63, 30);
            host.setBlock(stone, Blocks.STONE.defaultBlockState());
            host.moveTo(new Vec3(1063.5, 64, 30.5), 0, 0);
            host.lookAt(stone, Direction.UP);
            // Picking the stone fills the Volumes slot.
            play.press(MMKey.PICK_BLOCK);
            // Aiming straight up from x 1063 puts the second corner at 1063, 70, 30, so the box is
            // one row from x 1060 to 1063: four cells.
            host.moveTo(new Vec3(1063.5, 64, 30.5), 0, -90);
            play.start(20);
            assertEquals(List.of("Stored Volumes as minecraft:stone.", "Queued 4 operations.", "Matter manipulation complete: 4 changed, 0 skipped."),
                    play.messages());
            // The scan box surrounds that row with a margin on every side.
            assertEquals(4, cells(host, new BlockPos(1059, 69, 29), new BlockPos(1064, 71, 31), Blocks.STONE).size());
        }
    }

    /** Marks each point on a stone placed there, takes the stones away again, builds, and returns the stone cells around. */
    private static Set<BlockPos> build(Play play, BlockPos... marks) {
        Host host = play.host;
        // Clears the selection so each call builds only its own shape.
        play.press(MMKey.CLEAR_SELECTION);
        for (BlockPos mark : marks) {
            // Each point gets a stone to mark, then the stone is removed so the cell is empty when
            // the build runs.
            host.setBlock(mark, Blocks.STONE.defaultBlockState());
            play.mark(mark);
            host.setBlock(mark, Blocks.AIR.defaultBlockState());
        }
        play.start(20);
        // The job must report completion by the time start returns.
        assertTrue(play.messages().stream().anyMatch(m -> m.startsWith("Matter manipulation complete")));
        BlockPos first = marks[0];
        // The scan covers from 3 below to 5 above the first mark on each axis.
        return cells(host, first.offset(-3, -3, -3), first.offset(5, 5, 5), Blocks.STONE);
    }

    static Set<BlockPos> cells(Host host, BlockPos from, BlockPos to, net.minecraft.world.level.block.Block block) {
        Set<BlockPos> found = new HashSet<>();
        // betweenClosed reuses one mutable position, so each kept cell is copied with immutable
        // before it goes into the set.
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) if (host.block(pos).is(block)) found.add(pos.immutable());
        return found;
    }
}
