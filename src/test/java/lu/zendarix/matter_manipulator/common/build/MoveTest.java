/*
 * Tests move mode, chosen with Ctrl+X: the marked chest and stone are carried to the pinned
 * anchor, the chest keeping its items, and the source cells end empty. A move is refused outright
 * when the tool's FE cannot cover its full cost. A move whose target the world rejects puts the
 * block back where it was, items included, with nothing dropped.
 */
package lu.zendarix.matter_manipulator.common.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.Host;

import lu.zendarix.matter_manipulator.client.ClientEvents;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Move, in x 1400 to 1499. */
class MoveTest {
    @Test
    void ctrlXMovesAChestWithItsItemsAndAMoveTheWorldRefusesIsRolledBack() {
        try (Play play = new Play()) {
            Host host = play.host;
            play.hold(ModItems.MKII.get(), 1000);
            // Control held while the cut key is pressed makes Ctrl+X, which selects move.
            host.holdRawKey(GLFW.GLFW_KEY_LEFT_CONTROL, true);
            host.press(ClientEvents.CUT);
            host.tick();
            host.holdRawKey(GLFW.GLFW_KEY_LEFT_CONTROL, false);
            BlockPos a = new BlockPos(1400, 64, 0), b = new BlockPos(1401, 64, 0), pin = new BlockPos(1410, 64, 0);
            host.setBlock(a, Blocks.CHEST.defaultBlockState());
            chest(host, a).setItem(3, new ItemStack(Items.DIAMOND, 5));
            host.setBlock(b, Blocks.STONE.defaultBlockState());
            host.setBlock(pin, Blocks.STONE.defaultBlockState());
            play.mark(a);
            play.mark(b);
            // The third mark pins the paste anchor on top of the block, at y 65.
            play.mark(pin);
            // Two blocks, each charged twice the tier's FE per block plus half of it again.
            int cost = 2 * (2 * ManipulatorTier.MKII.fePerBlock() + ManipulatorTier.MKII.fePerBlock() / 2);
            // With 1000 FE the move is refused before anything changes, so the chest stays at A.
            play.start(5);
            assertEquals(List.of("Stored A at 1400, 64, 0.", "Stored B at 1401, 64, 0.", "Paste anchor pinned at 1410, 65, 0.",
                    "This move needs " + cost + " FE to finish safely; the tool has 1000 FE."), play.messages());
            assertEquals(Blocks.CHEST, host.block(a).getBlock());

            // The held tool's energy capability takes 100,000 FE for real, the false flag meaning
            // no simulation, so the tool then has 101,000.
            Capabilities.EnergyStorage.ITEM.getCapability(play.tool(), null).receiveEnergy(100_000, false);
            play.start(20);
            assertEquals(List.of("Queued 2 operations.", "Matter manipulation complete: 2 changed, 0 skipped."), play.messages());
            BlockPos c = pin.above();
            // A lands on the anchor and B one east of it, keeping their order.
            assertEquals(Blocks.CHEST, host.block(c).getBlock());
            assertEquals(5, chest(host, c).getItem(3).getCount());
            assertEquals(Blocks.STONE, host.block(c.east()).getBlock());
            // The source cells are air, and no block entity is left behind at A.
            assertTrue(host.block(a).isAir() && host.block(b).isAir() && host.level().getBlockEntity(a) == null);
            assertEquals(101_000 - cost, play.energy());

            // A paste on top of the world's highest block lies outside the world: the chest goes back with its items.
            BlockPos high = new BlockPos(1420, 318, 0), top = new BlockPos(1430, 319, 0);
            host.setBlock(high, Blocks.CHEST.defaultBlockState());
            chest(host, high).setItem(3, new ItemStack(Items.DIAMOND, 7));
            host.setBlock(top, Blocks.STONE.defaultBlockState());
            play.press(MMKey.CLEAR_SELECTION);
            play.mark(high);
            // Marking the same cell twice makes a one-block selection.
            play.mark(high);
            play.mark(top);
            play.messages();
            play.start(20);
            // The single operation is skipped because the world refused the placement.
            assertEquals(List.of("Queued 1 operations.", "Matter manipulation complete: 0 changed, 1 skipped.",
                    "Skipped: 1 x the world refused the change."), play.messages());
            assertEquals(Blocks.CHEST, host.block(high).getBlock());
            // The chest is back with all seven diamonds in slot 3.
            assertEquals(7, chest(host, high).getItem(3).getCount());
            assertEquals(List.of(), host.level().getAllEntities().stream().filter(e -> e instanceof ItemEntity).toList());
        }
    }

    private static ChestBlockEntity chest(Host host, BlockPos pos) {
        // Casts the block entity at pos to a chest; the tests call it only on cells holding a
        // chest.
        return (ChestBlockEntity) host.level().getBlockEntity(pos);
    }
}
