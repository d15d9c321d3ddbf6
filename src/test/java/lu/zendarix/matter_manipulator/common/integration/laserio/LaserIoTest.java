/*
 * Tests copying and moving LaserIO nodes and advanced connectors with the matter manipulator. The
 * first test builds a node with a configured card, a colour and links to one node inside and one
 * outside the selection. It pastes a quarter-turned copy, then cuts and moves the originals,
 * checking that cards turn with their side, links inside the selection turn, and links outside are
 * dropped. The second test covers how a configured filter and node overclockers are paid for.
 * assertNode bundles the card and link checks, node and advanced cast block entities, and filter
 * builds a basic filter with the given allow flag.
 */
package lu.zendarix.matter_manipulator.common.integration.laserio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import com.direwolf20.laserio.common.blockentities.LaserConnectorAdvBE;
import com.direwolf20.laserio.common.blockentities.LaserNodeBE;
import com.direwolf20.laserio.common.items.cards.BaseCard;
import com.direwolf20.laserio.common.items.cards.CardItem;
import com.direwolf20.laserio.setup.LaserIODataComponents;
import com.direwolf20.laserio.setup.Registration;

import lu.zendarix.matter_manipulator.common.integration.Play;
import lu.zendarix.matter_manipulator.common.registry.ModItems;
import lu.zendarix.matter_manipulator.common.localization.MMKey;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class LaserIoTest {
    @Test
    void nodesKeepTheirCardsAndInnerLinksTurnedAndDropLinksOutside() {
        try (Play play = new Play(false)) {
            // Nodes a and b are three apart along x; outside lies 4 along z and is not in the
            // selection.
            BlockPos a = new BlockPos(5200, 100, 0);
            BlockPos b = a.offset(3, 0, 0);
            BlockPos outside = a.offset(0, 0, 4);
            for (BlockPos pos : new BlockPos[] {a, b, outside}) play.host.setBlock(pos, Registration.LaserNode.get().defaultBlockState());
            // Two advanced connectors between them: the first paired with the second, the second with one outside.
            for (int x = 1; x <= 2; x++) {
                play.host.setBlock(a.offset(x, 0, 0), Registration.LaserConnectorAdv.get().defaultBlockState());
                play.host.setBlock(a.offset(x, 0, 4), Registration.LaserConnectorAdv.get().defaultBlockState());
            }
            // The first connector's partner is inside the selection; the second's partner is in
            // the outside row.
            advanced(play, a.offset(1, 0, 0)).setPartner(Level.OVERWORLD.location(), a.offset(2, 0, 0));
            advanced(play, a.offset(2, 0, 0)).setPartner(Level.OVERWORLD.location(), a.offset(2, 0, 4));
            LaserNodeBE first = node(play, a);
            ItemStack card = new ItemStack(Registration.Card_Item.get());
            // Extract amount 32: the copy is expected to show 8, the moved node 32.
            CardItem.setItemExtractAmt(card, (byte) 32);
            BaseCard.getInventory(card).setStackInSlot(0, new ItemStack(Registration.Filter_Basic.get()));
            // Two overclockers the player is never given, so the copy must leave them out.
            BaseCard.getInventory(card).setStackInSlot(1, new ItemStack(Registration.Overclocker_Card.get(), 2));
            // The card goes in the north side's slot 0; after the quarter turn it is expected on
            // the east side.
            first.nodeSideCaches[Direction.NORTH.ordinal()].itemHandler.setStackInSlot(0, card);
            first.setColor(new java.awt.Color(0x2040ff), 7);
            // Links are stored as offsets. b is (+3, 0, 0) from a, and after the turn the copy at
            // (5210, 100, -1) links by (0, 0, 3).
            first.addConnection(b, node(play, b));
            first.addConnection(outside, node(play, outside));
            BlockPos copyGround = new BlockPos(5210, 99, 0);
            BlockPos moveGround = new BlockPos(5220, 99, 0);
            play.host.setBlock(copyGround, Blocks.STONE.defaultBlockState());
            play.host.setBlock(moveGround, Blocks.STONE.defaultBlockState());
            // Two nodes and two connectors cover the copied row; one card and one filter cover the
            // card's contents.
            play.host.give(new ItemStack(Registration.LaserNode_ITEM.get(), 2));
            play.host.give(new ItemStack(Registration.LaserConnectorAdv_ITEM.get(), 2));
            play.host.give(new ItemStack(Registration.Card_Item.get()));
            play.host.give(new ItemStack(Registration.Filter_Basic.get()));

            play.ctrl(MMKey.COPY);
            play.mark(a, b);
            play.press(MMKey.ROTATE_Y);
            play.paste(copyGround);
            // Turned a quarter: the card moves from the north side to the east, the link turns with the nodes and
            // the link to the node outside stays behind. The overclockers the player lacks are left out of the card.
            assertEquals(List.of("Missing copied components: 2x item.laserio.overclocker_card"),
                    play.messages().stream().filter(line -> line.startsWith("Missing")).toList());
            assertNode(play, new BlockPos(5210, 100, -1), Direction.EAST, 8, 0, new BlockPos(0, 0, 3));
            // The node copied from b, at (5210, 100, 2), links back by (0, 0, -3).
            assertEquals(Set.of(new BlockPos(0, 0, -3)), node(play, new BlockPos(5210, 100, 2)).getConnections());
            // getRGB includes an alpha byte, so masking with 0xffffff compares only the colour.
            assertEquals(0x2040ff, node(play, new BlockPos(5210, 100, -1)).getColor().getRGB() & 0xffffff);

            // Moved the same way, the node carries its card with its overclockers, and the pair inside stays paired.
            play.ctrl(MMKey.CUT);
            play.press(MMKey.CLEAR_SELECTION);
            play.mark(a, b);
            play.paste(moveGround);
            assertTrue(play.host.block(a).isAir());
            // Moved rather than copied, the card keeps extract amount 32 and both overclockers.
            assertNode(play, new BlockPos(5220, 100, -1), Direction.EAST, 32, 2, new BlockPos(0, 0, 3));
            assertEquals(Set.of(new BlockPos(0, 0, -3)), node(play, new BlockPos(5220, 100, 2)).getConnections());
            // The connector from a + 1 now points at the moved a + 2, at (5220, 100, 1).
            assertEquals(new BlockPos(5220, 100, 1), advanced(play, new BlockPos(5220, 100, 0)).getPartnerPos());
            // The second connector's partner was outside the selection, so it now has none.
            assertNull(advanced(play, new BlockPos(5220, 100, 1)).getPartnerPos());
        }
    }

    /** A configured filter is paid with a blank one only, and overclockers one by one. */
    @Test
    void aFilterIsPaidWithABlankOneAndOverclockersOneByOne() {
        try (Play play = new Play(false)) {
            BlockPos a = new BlockPos(5250, 100, 0);
            play.host.setBlock(a, Registration.LaserNode.get().defaultBlockState());
            ItemStack card = new ItemStack(Registration.Card_Item.get());
            // The card holds a filter with allow true; the player gets a filter with allow false,
            // and a blank one.
            BaseCard.getInventory(card).setStackInSlot(0, filter(true));
            node(play, a).nodeSideCaches[Direction.UP.ordinal()].itemHandler.setStackInSlot(0, card);
            // Two node overclockers sit in slot 9, but the player is given only one.
            node(play, a).nodeSideCaches[Direction.UP.ordinal()].itemHandler.setStackInSlot(9, new ItemStack(Registration.Overclocker_Node.get(), 2));
            BlockPos ground = new BlockPos(5260, 99, 0);
            play.host.setBlock(ground, Blocks.STONE.defaultBlockState());
            play.host.give(new ItemStack(Registration.LaserNode_ITEM.get()));
            play.host.give(new ItemStack(Registration.Card_Item.get()));
            ItemStack otherFilter = filter(false);
            otherFilter.set(LaserIODataComponents.FILTER_COMPARE.get(), true);
            play.host.give(otherFilter.copy());
            play.host.give(new ItemStack(Registration.Filter_Basic.get()));
            play.host.give(new ItemStack(Registration.Overclocker_Node.get()));

            play.ctrl(MMKey.COPY);
            play.mark(a, a);
            play.paste(ground);
            // The card gets the filter as it was set, paid with the blank one; the filter set otherwise stays.
            ItemStack copied = node(play, new BlockPos(5260, 100, 0)).nodeSideCaches[Direction.UP.ordinal()].itemHandler.getStackInSlot(0);
            // The placed filter matches filter(true), components included.
            assertTrue(ItemStack.isSameItemSameComponents(filter(true), BaseCard.getInventory(copied).getStackInSlot(0)));
            // The differently set filter is still in inventory slot 3, unchanged.
            assertTrue(ItemStack.isSameItemSameComponents(otherFilter, play.host.player().getInventory().items.get(3)));
            // One of the two node overclockers could be paid for.
            assertEquals(1, node(play, new BlockPos(5260, 100, 0)).nodeSideCaches[Direction.UP.ordinal()].itemHandler.getStackInSlot(9).getCount());
            assertTrue(play.messages().contains("Missing copied components: 1x item.laserio.overclocker_node"));
            // Besides the tool, only the differently set filter remains, so the blank filter,
            // card, node and overclocker were all spent.
            assertEquals(List.of(otherFilter.getItem()), play.host.player().getInventory().items.stream()
                    .filter(stack -> !stack.isEmpty() && !stack.is(ModItems.MKIII.get())).map(ItemStack::getItem).toList());
        }
    }

    /**
     * filter(true) and filter(false) differ only in the allow flag; both have compare set.
     */
    private static ItemStack filter(boolean allow) {
        ItemStack filter = new ItemStack(Registration.Filter_Basic.get());
        filter.set(LaserIODataComponents.FILTER_ALLOW.get(), allow);
        filter.set(LaserIODataComponents.FILTER_COMPARE.get(), true);
        return filter;
    }

    private static void assertNode(Play play, BlockPos pos, Direction cardSide, int extract, int overclockers, BlockPos link) {
        LaserNodeBE node = node(play, pos);
        ItemStack card = node.nodeSideCaches[cardSide.ordinal()].itemHandler.getStackInSlot(0);
        // The connection set and the rendered connection set must each hold exactly the one given
        // link.
        assertEquals(List.of(Registration.Card_Item.get(), extract, Registration.Filter_Basic.get(), overclockers, Set.of(link), Set.of(link)),
                List.of(card.getItem(), (int) CardItem.getItemExtractAmt(card), BaseCard.getInventory(card).getStackInSlot(0).getItem(),
                        BaseCard.getInventory(card).getStackInSlot(1).getCount(), node.getConnections(), node.getRenderedConnections()));
    }

    private static LaserConnectorAdvBE advanced(Play play, BlockPos pos) {
        return (LaserConnectorAdvBE) play.host.level().getBlockEntity(pos);
    }

    private static LaserNodeBE node(Play play, BlockPos pos) {
        return (LaserNodeBE) play.host.level().getBlockEntity(pos);
    }
}
