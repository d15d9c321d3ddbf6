/*
 * Holds two scenarios that use the integration Play helper in survival. Each builds an AE2 grid in
 * code behind a wireless access point, fills it with store(), and links the held tool to that
 * point through GridLinkables. The first copies a cable bus carrying an export bus, its fuzzy
 * setting, speed cards and a stone facade, turns the copy, and pays for it from the network after
 * the missing card is crafted; it then cuts and pastes the bus again and checks it with assertBus
 * and parts. The second covers a busy CPU, a refused second request, a lost link and an item with
 * no pattern. stored() turns the grid's contents into one string so whole inventories compare at
 * once.
 */
package lu.zendarix.matter_manipulator.common.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.config.Settings;
import appeng.api.features.GridLinkables;
import appeng.api.inventories.ISegmentedInventory;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.blockentity.networking.WirelessAccessPointBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.core.definitions.AEParts;
import appeng.me.Grid;
import appeng.parts.automation.ExportBusPart;
import appeng.util.inv.AppEngInternalInventory;

import lu.zendarix.matter_manipulator.common.integration.Play;
import lu.zendarix.matter_manipulator.common.localization.MMKey;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class Ae2Test {
    @Test
    void cableBusIsCopiedTurnedPaidFromTheLinkedNetworkWithWhatsMissingCraftedThenMoved() {
        try (Play play = new Play(false)) {
            BlockPos ap = new BlockPos(5405, 100, 5);
            play.host.setBlock(ap, AEBlocks.WIRELESS_ACCESS_POINT.defaultBlockState());
            Grid grid = new Grid();
            ((WirelessAccessPointBlockEntity) play.host.level().getBlockEntity(ap)).setGrid(grid);
            // One speed card is crafted from 2 iron ingots.
            grid.getCraftingService().addPattern(new GenericStack(AEItemKey.of(AEItems.SPEED_CARD), 1), List.of(new GenericStack(AEItemKey.of(Items.IRON_INGOT), 2)));
            grid.getCraftingService().addCpu(1024);
            ItemStack stoneFacade = AEItems.FACADE.asItem().createFacadeForItem(new ItemStack(Blocks.STONE));
            // The network holds 1 speed card, but the export bus below carries 2, so exactly 1
            // card is missing from the copy's materials.
            store(grid, AEParts.GLASS_CABLE.stack(2), AEParts.EXPORT_BUS.stack(1), AEItems.SPEED_CARD.stack(1), stoneFacade,
                    new ItemStack(Items.IRON_INGOT, 5));

            BlockPos a = new BlockPos(5400, 100, 0);
            play.host.setBlock(a, AEBlocks.CABLE_BUS.defaultBlockState());
            play.host.setBlock(a.offset(1, 0, 0), AEBlocks.CABLE_BUS.defaultBlockState());
            // Block a gets a cable, an export bus facing north and a stone facade on its south
            // side; the block east of it gets a cable only.
            CableBusBlockEntity bus = bus(play, a);
            bus.getCableBus().addPart(AEParts.GLASS_CABLE.asItem(), null, null);
            ExportBusPart export = bus.getCableBus().addPart(AEParts.EXPORT_BUS.asItem(), Direction.NORTH, null);
            export.getConfigManager().putSetting(Settings.FUZZY_MODE, FuzzyMode.PERCENT_99);
            ((AppEngInternalInventory) export.getSubInventory(ISegmentedInventory.UPGRADES)).setItemDirect(0, AEItems.SPEED_CARD.stack(2));
            bus.getFacadeContainer().addFacade(AEItems.FACADE.asItem().createPartFromItemStack(stoneFacade, Direction.SOUTH));
            bus(play, a.offset(1, 0, 0)).getCableBus().addPart(AEParts.GLASS_CABLE.asItem(), null, null);
            BlockPos ground = new BlockPos(5410, 99, 0);
            play.host.setBlock(ground, Blocks.STONE.defaultBlockState());
            play.host.setBlock(ground.offset(10, 0, 0), Blocks.STONE.defaultBlockState());

            // Copy mode, then both blocks marked, one Y rotation, and a use on the ground's top to
            // set where the paste goes.
            play.ctrl(MMKey.COPY);
            play.mark(a, a.offset(1, 0, 0));
            play.press(MMKey.ROTATE_Y);
            play.use(ground, Direction.UP, false);
            // Asking the network for the missing speed card before the tool is linked to it.
            play.press(MMKey.REQUEST_MISSING);
            // Only checks that this message is among the replies since the last read.
            assertTrue(play.messages().contains("The linked AE2 network is unavailable or out of range."));
            // Linked at the access point, the network crafts the card; then the copy is paid from the network.
            play.host.ticks(20);
            ItemStack tool = play.host.player().getMainHandItem();
            // Links the tool to the access point in the Overworld, as the access point's link slot
            // would.
            GridLinkables.get(tool.getItem()).link(tool, GlobalPos.of(Level.OVERWORLD, ap));
            play.press(MMKey.REQUEST_MISSING);
            play.host.ticks(20);
            assertEquals(List.of("Calculating 1 separate AE2 crafting jobs.", "Requested 1x item.ae2.speed_card from AE2.",
                    "AE2 requests complete: 1 submitted, 0 failed."), play.messages());
            play.start(ground);
            // Crafting the card cost 2 of the 5 iron, leaving 3. The paste took everything else
            // the network held: both cables, the export bus, both cards and the facade.
            assertEquals("AEItemKey[1 minecraft:iron_ingot]=3 ", stored(grid));
            // The copy was turned one quarter: north became east, south became west, and the
            // neighbour that was east of the bus now lies south of it at z 1.
            assertBus(play, new BlockPos(5410, 100, 0), Direction.EAST, Direction.WEST);
            assertEquals(List.of(AEParts.GLASS_CABLE.asItem()), parts(bus(play, new BlockPos(5410, 100, 1))));

            // Moved turned once more, the bus keeps its parts, settings, upgrades and facade.
            play.ctrl(MMKey.CUT);
            play.press(MMKey.CLEAR_SELECTION);
            play.mark(new BlockPos(5410, 100, 0), new BlockPos(5410, 100, 1));
            play.paste(ground.offset(10, 0, 0));
            // Cutting empties the source block.
            assertTrue(play.host.block(new BlockPos(5410, 100, 0)).isAir());
            // Turned by another quarter: the export bus goes from east to south, the facade from
            // west to north, and the cable now lies west of the bus.
            assertBus(play, new BlockPos(5421, 100, 0), Direction.SOUTH, Direction.NORTH);
            assertEquals(List.of(AEParts.GLASS_CABLE.asItem()), parts(bus(play, new BlockPos(5420, 100, 0))));
        }
    }

    /** One request at a time, each item in turn: a busy CPU is waited for, an item without a pattern fails, a lost link stops. */
    @Test
    void missingItemsAreCraftedInTurnAndARequestStopsWhenTheLinkIsLost() throws Exception {
        try (Play play = new Play(false)) {
            BlockPos ap = new BlockPos(5505, 100, 5);
            play.host.setBlock(ap, AEBlocks.WIRELESS_ACCESS_POINT.defaultBlockState());
            WirelessAccessPointBlockEntity point = (WirelessAccessPointBlockEntity) play.host.level().getBlockEntity(ap);
            Grid grid = new Grid();
            point.setGrid(grid);
            // Three patterns, all from iron: a speed card costs 2 ingots, a cable 1 and redstone
            // 1.
            grid.getCraftingService().addPattern(new GenericStack(AEItemKey.of(AEItems.SPEED_CARD), 1), List.of(new GenericStack(AEItemKey.of(Items.IRON_INGOT), 2)));
            grid.getCraftingService().addPattern(new GenericStack(AEItemKey.of(AEParts.GLASS_CABLE), 1), List.of(new GenericStack(AEItemKey.of(Items.IRON_INGOT), 1)));
            grid.getCraftingService().addPattern(new GenericStack(AEItemKey.of(Items.REDSTONE), 1), List.of(new GenericStack(AEItemKey.of(Items.IRON_INGOT), 1)));
            grid.getCraftingService().addCpu(1024);
            store(grid, new ItemStack(Items.IRON_INGOT, 100));
            // Another job keeps the only CPU busy for 30 ticks.
            var job = grid.getCraftingService().beginCraftingCalculation(play.host.level(), null, AEItemKey.of(Items.REDSTONE), 30, null);
            play.host.tick();
            // This job spends 30 iron on redstone, leaving 70.
            grid.getCraftingService().submitJob(job.get(), null, null, false, IActionSource.ofPlayer(null));

            BlockPos a = new BlockPos(5500, 100, 0);
            play.host.setBlock(a, AEBlocks.CABLE_BUS.defaultBlockState());
            bus(play, a).getCableBus().addPart(AEParts.GLASS_CABLE.asItem(), null, null);
            // The network stocks none of the cable, the export bus or the cards, so a request
            // needs 3 jobs.
            ExportBusPart export = bus(play, a).getCableBus().addPart(AEParts.EXPORT_BUS.asItem(), Direction.NORTH, null);
            ((AppEngInternalInventory) export.getSubInventory(ISegmentedInventory.UPGRADES)).setItemDirect(0, AEItems.SPEED_CARD.stack(2));
            BlockPos ground = new BlockPos(5510, 99, 0);
            play.host.setBlock(ground, Blocks.STONE.defaultBlockState());
            play.ctrl(MMKey.COPY);
            // Marking a twice selects the single block.
            play.mark(a, a);
            play.use(ground, Direction.UP, false);
            ItemStack tool = play.host.player().getMainHandItem();
            GridLinkables.get(tool.getItem()).link(tool, GlobalPos.of(Level.OVERWORLD, ap));
            play.messages();

            // While the CPU is busy the request waits; a second one is refused, and losing the link drops the first.
            play.press(MMKey.REQUEST_MISSING);
            play.host.ticks(20);
            play.press(MMKey.REQUEST_MISSING);
            point.setActive(false);
            play.host.tick();
            assertEquals(List.of("Calculating 3 separate AE2 crafting jobs.", "A missing-material crafting request is already active.",
                    "The linked AE2 network is unavailable or out of range."), play.messages());
            // Linked again once the CPU is free: the cable is crafted, the export bus has no pattern, and the speed
            // cards wait for the CPU to finish the cable.
            point.setActive(true);
            play.host.ticks(20);
            play.press(MMKey.REQUEST_MISSING);
            // The cable is requested, the export bus has no pattern and fails, and the speed cards
            // are requested after it.
            play.host.ticks(5);
            assertEquals(List.of("Calculating 3 separate AE2 crafting jobs.", "Requested 1x item.ae2.fluix_glass_cable from AE2.",
                    "Could not request 1x item.ae2.export_bus: the full amount cannot be crafted with the available patterns and ingredients.",
                    "Requested 2x item.ae2.speed_card from AE2.", "AE2 requests complete: 2 submitted, 1 failed."), play.messages());
            // Iron works out as 100 − 30 for redstone − 1 for the cable − 4 for two cards = 65.
            // Nothing was pasted, so the crafted items stay in the network, listed in the
            // counter's iteration order.
            assertEquals("AEItemKey[1 minecraft:iron_ingot]=65 AEItemKey[1 minecraft:redstone]=30 AEItemKey[1 ae2:fluix_glass_cable]=1 AEItemKey[1 ae2:speed_card]=2 ", stored(grid));
        }
    }

    /**
     * Checks a bus rebuilt from the copy: cable and export bus present, the 99% fuzzy setting, 2
     * speed cards in upgrade slot 0, and the stone facade on the given side.
     */
    private static void assertBus(Play play, BlockPos pos, Direction exportSide, Direction facadeSide) {
        CableBusBlockEntity bus = bus(play, pos);
        ExportBusPart export = (ExportBusPart) bus.getCableBus().getPart(exportSide);
        assertEquals(List.of(AEParts.GLASS_CABLE.asItem(), AEParts.EXPORT_BUS.asItem()), parts(bus));
        assertEquals(FuzzyMode.PERCENT_99, export.getConfigManager().getSetting(Settings.FUZZY_MODE));
        assertEquals("2 ae2:speed_card", export.getSubInventory(ISegmentedInventory.UPGRADES).getStackInSlot(0).toString());
        assertEquals(Blocks.STONE.defaultBlockState(), bus.getFacadeContainer().getFacade(facadeSide).getBlockState());
    }

    private static List<Item> parts(CableBusBlockEntity bus) {
        List<Item> parts = new ArrayList<>();
        // The centre slot (null) comes first, then the six sides in a fixed order, so the cable
        // always precedes side parts in the list.
        for (Direction side : new Direction[] {null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            if (bus.getCableBus().getPart(side) != null) parts.add(bus.getCableBus().getPart(side).getPartItem().asItem());
        }
        return parts;
    }

    private static void store(Grid grid, ItemStack... stacks) {
        // Inserts each stack with MODULATE, so its whole count really enters the grid.
        for (ItemStack stack : stacks) grid.getInventory().insert(AEItemKey.of(stack), stack.getCount(), Actionable.MODULATE, IActionSource.ofPlayer(null));
    }

    /**
     * Lists every stored key with its amount as "key=amount " entries, in the counter's iteration
     * order.
     */
    private static String stored(Grid grid) {
        KeyCounter counter = new KeyCounter();
        grid.getInventory().getAvailableStacks(counter);
        StringBuilder out = new StringBuilder();
        for (var entry : counter) out.append(entry.getKey()).append('=').append(entry.getLongValue()).append(' ');
        return out.toString();
    }

    private static CableBusBlockEntity bus(Play play, BlockPos pos) {
        return (CableBusBlockEntity) play.host.level().getBlockEntity(pos);
    }
}
