package lu.zendarix.matter_manipulator.common.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.Host;

import lu.zendarix.matter_manipulator.client.ClientEvents;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Copy and paste, in x 1300 to 1399. */
class CopyTest {
    @Test
    void ctrlCCopiesTheMarkedRowTurnedMirroredAndStackedAtThePinnedAnchor() {
        try (Play play = new Play()) {
            Host host = play.host;
            play.hold(ModItems.MKII.get(), 10_000_000);
            host.give(new ItemStack(Items.STONE, 10));
            host.give(new ItemStack(Items.OAK_LOG, 10));
            host.give(new ItemStack(Items.OAK_STAIRS, 1));
            BlockPos a = new BlockPos(1300, 64, 0), b = new BlockPos(1302, 64, 0), pin = new BlockPos(1310, 64, 5);
            host.setBlock(a, Blocks.STONE.defaultBlockState());
            host.setBlock(a.east(), Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
            host.setBlock(b, Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST));
            host.setBlock(pin, Blocks.STONE.defaultBlockState());

            // C alone is no copy; Ctrl+C is.
            copyKey(host, false);
            assertEquals(ManipulatorMode.GEOMETRY, play.state().mode());
            copyKey(host, true);
            assertEquals(ManipulatorMode.COPY, play.state().mode());

            // After A and B the paste follows the aim; a use on the block pins it on top.
            play.mark(a);
            play.mark(b);
            play.mark(pin);
            play.press(MMKey.MIRROR_X);
            play.press(MMKey.ROTATE_Y);
            play.press(MMKey.STACK_PLUS);
            // Ctrl + the wheel, facing east, nudges the pinned anchor two blocks east.
            host.moveTo(host.player().position(), -90, 0);
            host.holdKey(ClientEvents.NUDGE_MODIFIER, true);
            host.scrollWorld(1);
            host.scrollWorld(1);
            host.tick();
            host.holdKey(ClientEvents.NUDGE_MODIFIER, false);
            assertEquals(List.of("Stored A at 1300, 64, 0.", "Stored B at 1302, 64, 0.", "Paste anchor pinned at 1309, 65, 5.",
                    "Paste anchor pinned at 1311, 65, 5."), play.messages());
            play.start(40);
            List<String> messages = play.messages();
            assertEquals(List.of("Queued 6 operations.", "Matter manipulation complete: 5 changed, 1 skipped.", "Skipped: 1 x missing items."),
                    messages.subList(0, 3));

            // Mirrored along x, then turned a quarter about y: the row runs along z from the stairs, now facing north, at the nudged anchor;
            // the second copy stands east of the first, without the stairs the inventory lacked.
            BlockPos c = new BlockPos(1311, 65, 5);
            assertEquals(Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH), host.block(c));
            assertTrue(host.block(c.east()).isAir());
            for (BlockPos copy : List.of(c, c.east())) {
                assertEquals(Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z), host.block(copy.south()));
                assertEquals(Blocks.STONE, host.block(copy.offset(0, 0, 2)).getBlock());
            }
            assertEquals(8, play.count(Items.STONE));
            assertEquals(8, play.count(Items.OAK_LOG));
            assertEquals(0, play.count(Items.OAK_STAIRS));
        }
    }

    @Test
    void aLargeCopyIsCompiledAcrossTicksBeforeItIsQueued() {
        try (Play play = new Play()) {
            Host host = play.host;
            host.creative(true);
            play.hold(ModItems.MKIII.get(), 0);
            copyKey(host, true);
            // 40 x 20 x 40 cells, more than one tick's compile budget, holding three blocks.
            BlockPos a = new BlockPos(1320, 64, 100), b = new BlockPos(1359, 83, 139), pin = new BlockPos(1340, 64, 200);
            host.setBlock(a, Blocks.STONE.defaultBlockState());
            host.setBlock(b, Blocks.OAK_LOG.defaultBlockState());
            host.setBlock(new BlockPos(1340, 70, 120), Blocks.OAK_PLANKS.defaultBlockState());
            host.setBlock(pin, Blocks.STONE.defaultBlockState());
            play.mark(a);
            play.mark(b);
            play.messages();
            // Sneak-use on the block while the paste follows the aim places it there at once.
            host.ticks(20);
            host.moveTo(new Vec3(1340.5, 65, 200.5), 0, 0);
            host.lookAt(pin, Direction.UP);
            host.sneak(true);
            host.use();
            host.sneak(false);
            host.tick();
            assertEquals(List.of("Compiling copy plan: inspecting source 0 / 32,000"), play.messages());
            // The compile budget is partly a time budget, so a slow machine takes more ticks.
            for (int i = 0; i < 1000 && !host.messages().get(host.messages().size() - 1).startsWith("Matter manipulation complete"); i++) host.tick();
            assertEquals(List.of("Queued 3 operations.", "Matter manipulation complete: 3 changed, 0 skipped."), play.messages());
            // The paste's bottom centre sits on the block.
            BlockPos c = new BlockPos(1321, 65, 181);
            assertEquals(Blocks.STONE, host.block(c).getBlock());
            assertEquals(Blocks.OAK_PLANKS, host.block(c.offset(20, 6, 20)).getBlock());
            assertEquals(Blocks.OAK_LOG, host.block(c.offset(39, 19, 39)).getBlock());
        }
    }

    private static void copyKey(Host host, boolean control) {
        host.holdRawKey(GLFW.GLFW_KEY_LEFT_CONTROL, control);
        host.press(ClientEvents.COPY);
        host.tick();
        host.holdRawKey(GLFW.GLFW_KEY_LEFT_CONTROL, false);
    }
}
