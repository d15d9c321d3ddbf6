/*
 * Runs one scenario with the build package's Play helper. A charged MKII carrying a single stone
 * marks two stone blocks, and the open menu's status is read from the screen. Missing stone is
 * then requested before and after the tool is linked to an AE2 grid built in code, and finally the
 * build is started. Play.messages() returns only what arrived since its previous call, so each
 * assertion sees just the replies to the steps right before it. The order of steps matters: the
 * link has to exist before the second request, and the build uses both the carried stone and the
 * stone the network crafted.
 */
package lu.zendarix.matter_manipulator.common.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import appeng.api.config.Actionable;
import appeng.api.features.GridLinkables;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.blockentity.networking.WirelessAccessPointBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.me.Grid;

import host.Host;

import lu.zendarix.matter_manipulator.client.ClientEvents;
import lu.zendarix.matter_manipulator.client.gui.ManipulatorScreen;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.network.GuiStatusPacket;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The status panel and the request for missing items through AE2's crafting, in x 1500 to 1599. */
class StatusAndRequestTest {
    @Test
    void thePanelShowsWhatIsMissingAndTheLinkedNetworkCraftsIt() throws ReflectiveOperationException {
        try (Play play = new Play()) {
            Host host = play.host;
            play.hold(ModItems.MKII.get(), 1_000_000);
            host.give(new ItemStack(Items.STONE, 1));
            // The shape key is pressed once before marking; the five positions asserted from a to
            // b below depend on the shape this reaches.
            play.press(MMKey.CYCLE_SHAPE);
            BlockPos a = new BlockPos(1500, 64, 0), b = new BlockPos(1504, 64, 0);
            host.setBlock(a, Blocks.STONE.defaultBlockState());
            host.setBlock(b, Blocks.STONE.defaultBlockState());
            play.mark(a);
            play.mark(b);

            // The open screen asks for the plan's status: five operations, stone missing.
            host.press(ClientEvents.OPEN_MENU);
            // A few ticks after opening the menu give the status exchange time to finish before
            // the screen's field is read.
            host.ticks(3);
            // The panel only draws what it holds, and drawing does nothing here: read what it holds.
            var field = ManipulatorScreen.class.getDeclaredField("status");
            field.setAccessible(true);
            GuiStatusPacket status = (GuiStatusPacket) field.get(host.screen());
            host.minecraft().setScreen(null);
            assertTrue(status.valid());
            assertEquals(5, status.totalOperations());
            // The endpoints a and b were set to stone, so 2 of the 5 positions already match the
            // plan.
            assertEquals("2 positions are already as planned.", status.error().getString());
            var stone = status.materials().get(0);
            // Required is 3 because 5 operations minus the 2 positions already stone leaves 3.
            // Available is 1, the single stone given at the start, so 2 are missing.
            assertEquals(List.of(Items.STONE, 3L, 1L), List.of(stone.stack().getItem(), stone.required(), stone.available()));
            assertEquals(1, status.materials().size());

            // Unlinked, nothing can be crafted.
            play.messages();
            // The drain just above discards earlier output, so this press's reply is the only
            // message left.
            play.press(MMKey.REQUEST_MISSING);
            assertEquals(List.of("The linked AE2 network is unavailable or out of range."), play.messages());

            // An access point on a network that crafts stone from cobblestone.
            BlockPos point = new BlockPos(1502, 64, 3);
            // The grid is assembled directly: 10 cobblestone, a pattern turning 1 cobblestone into
            // 1 stone, and one crafting CPU, all behind the access point the tool is linked to
            // next.
            host.setBlock(point, AEBlocks.WIRELESS_ACCESS_POINT.defaultBlockState());
            Grid grid = new Grid();
            ((WirelessAccessPointBlockEntity) host.level().getBlockEntity(point)).setGrid(grid);
            grid.getInventory().insert(AEItemKey.of(Items.COBBLESTONE), 10, Actionable.MODULATE, IActionSource.ofPlayer(host.player()));
            grid.getCraftingService().addPattern(new GenericStack(AEItemKey.of(Items.STONE), 1), List.of(new GenericStack(AEItemKey.of(Items.COBBLESTONE), 1)));
            grid.getCraftingService().addCpu(1024);
            // As the access point does with a tool put in its link slot.
            GridLinkables.get(ModItems.MKII.get()).link(play.tool(), GlobalPos.of(host.level().dimension(), point));
            // Twenty ticks separate this from the previous request, the same wait Play uses to get
            // past an earlier action's planning throttle.
            host.ticks(20);
            play.press(MMKey.REQUEST_MISSING);
            // Ticks for the crafting job to run before its messages and the grid contents are
            // checked.
            host.ticks(20);
            List<String> messages = play.messages();
            assertEquals(3, messages.size());
            assertEquals("Calculating 1 separate AE2 crafting jobs.", messages.get(0));
            assertTrue(messages.get(1).startsWith("Requested 2x "), messages.get(1));
            assertEquals("AE2 requests complete: 1 submitted, 0 failed.", messages.get(2));
            // The 2 missing stone cost 2 cobblestone, so 10 − 2 = 8 remain, and the 2 crafted
            // stone sit in the grid.
            assertEquals(8, stored(host, grid, Items.COBBLESTONE));
            assertEquals(2, stored(host, grid, Items.STONE));

            host.ticks(20);
            play.press(MMKey.REQUEST_MISSING);
            // 1 carried stone plus 2 in the network covers the 3 required, so nothing is missing.
            assertEquals(List.of("All required materials are already available."), play.messages());
            // The build takes the inventory's stone and the network's.
            play.start(20);
            assertEquals(List.of("Queued 5 operations.", "Matter manipulation complete: 3 changed, 0 skipped.",
                    "2 positions already held the planned block and were left untouched."), play.messages());
            assertEquals(5, GeometryTest.cells(host, a, b, Blocks.STONE).size());
            // The 3 changed positions used the 1 carried stone and the 2 stored ones, leaving none
            // in either place.
            assertEquals(0, play.count(Items.STONE));
            assertEquals(0, stored(host, grid, Items.STONE));
        }
    }

    /**
     * A simulated extraction of Long.MAX_VALUE returns how much the grid holds without removing
     * it, so checks made with it do not change the later steps.
     */
    private static long stored(Host host, Grid grid, net.minecraft.world.item.Item item) {
        return grid.getInventory().extract(AEItemKey.of(item), Long.MAX_VALUE, Actionable.SIMULATE, IActionSource.ofPlayer(host.player()));
    }
}
