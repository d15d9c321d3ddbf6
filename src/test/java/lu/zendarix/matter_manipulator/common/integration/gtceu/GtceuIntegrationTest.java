/*
 * Sets up a GTCEu electric furnace, a tin cable and a configurable maintenance hatch, each with
 * non-default state. It copies the row turned a quarter about Y onto glass, moves the copy three
 * blocks east, and then lays a cable of the picked pipe between two glass blocks. It checks
 * facings, covers, settings, inventories and pipe connection masks on the moved copy and on each
 * cable piece. The machine helper unwraps the MetaMachineBlockEntity. The mask helper builds the
 * same per-Direction bit set that PipeBlockEntity connections use.
 */
package lu.zendarix.matter_manipulator.common.integration.gtceu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gregtechceu.gtceu.GTCEu;
import com.gregtechceu.gtceu.api.blockentity.MetaMachineBlockEntity;
import com.gregtechceu.gtceu.api.blockentity.PipeBlockEntity;
import com.gregtechceu.gtceu.api.machine.MetaMachine;
import com.gregtechceu.gtceu.api.machine.SimpleTieredMachine;
import com.gregtechceu.gtceu.common.cover.MachineControllerCover;
import com.gregtechceu.gtceu.common.item.behavior.IntCircuitBehaviour;
import com.gregtechceu.gtceu.common.machine.multiblock.part.MaintenanceHatchPartMachine;

import host.Host;

import lu.zendarix.matter_manipulator.common.integration.Play;
import lu.zendarix.matter_manipulator.common.localization.MMKey;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** GTCEu pipes and machines copied (turned), moved and laid as a cable, from the host as it ships. */
class GtceuIntegrationTest {
    private static final BlockPos BASE = new BlockPos(6000, 64, 0);

    @Test
    void machinesAndPipesAreCopiedTurnedMovedAndLaidAsACable() {
        try (Play play = new Play(true)) {
            Host host = play.host;
            // A furnace with outputs, circuit, muffler, paint and a machine controller cover; a cable joined to it and north;
            // a configurable maintenance hatch holding duct tape.
            host.setBlock(BASE, GTCEu.LV_ELECTRIC_FURNACE.get().defaultBlockState());
            host.setBlock(BASE.east(), GTCEu.TIN_SINGLE_CABLE.get().defaultBlockState());
            host.setBlock(BASE.offset(2, 0, 0), GTCEu.CONFIGURABLE_MAINTENANCE_HATCH.get().defaultBlockState());
            SimpleTieredMachine furnace = (SimpleTieredMachine) machine(host, BASE);
            // The furnace's front and item output are set up so the turn can be checked: after the
            // turn the front faces EAST and output faces SOUTH.
            furnace.setOutputFacingItems(Direction.EAST);
            furnace.setAutoOutputItems(true);
            furnace.getCircuitInventory().setStackInSlot(0, IntCircuitBehaviour.stack(3));
            furnace.setMuffled(true);
            furnace.setPaintingColor(0x00FF00);
            furnace.getCoverContainer().placeCoverOnSide(Direction.UP, new ItemStack(GTCEu.COVER_MACHINE_CONTROLLER.get()), GTCEu.MACHINE_CONTROLLER, null);
            ((MachineControllerCover) furnace.getCoverContainer().getCoverAtSide(Direction.UP)).setControllerMode("COVER_NORTH");
            ((PipeBlockEntity<?, ?>) host.level().getBlockEntity(BASE.east())).setConnections(mask(Direction.WEST, Direction.NORTH));
            MaintenanceHatchPartMachine hatch = (MaintenanceHatchPartMachine) machine(host, BASE.offset(2, 0, 0));
            hatch.getItemStackHandler().setStackInSlot(0, new ItemStack(GTCEu.DUCT_TAPE.get()));
            hatch.setDurationMultiplier(1.1F);
            // Two glass blocks are paste and move targets at z 4; the pair at z 8 are the cable's
            // two ends.
            for (BlockPos glass : new BlockPos[]{BASE.offset(0, 0, 4), BASE.offset(3, 0, 4), BASE.offset(0, 0, 8), BASE.offset(3, 0, 8)}) {
                host.setBlock(glass, Blocks.GLASS.defaultBlockState());
            }
            // Copy the row turned a quarter about Y, pasted on the glass: it lands along z from (6000, 65, 3).
            play.press(MMKey.MODE_COPY);
            play.press(MMKey.ROTATE_Y);
            play.mark(BASE, BASE.offset(2, 0, 0));
            play.start(BASE.offset(0, 0, 4));
            // Then move the copy three blocks east.
            play.hold();
            play.press(MMKey.MODE_MOVE);
            // Selects the pasted copy at (6000, 65, 3) to (6000, 65, 5).
            play.mark(BASE.offset(0, 1, 3), BASE.offset(0, 1, 5));
            // The target glass is at (6003, 64, 4), so the moved copy occupies (6003, 65, 3) to
            // (6003, 65, 5).
            play.start(BASE.offset(3, 0, 4));

            assertTrue(host.block(BASE.offset(0, 1, 3)).isAir());
            SimpleTieredMachine copy = (SimpleTieredMachine) machine(host, BASE.offset(3, 1, 3));
            assertEquals(Direction.EAST, copy.getFrontFacing());
            assertEquals(Direction.SOUTH, copy.getOutputFacingItems());
            assertTrue(copy.isAutoOutputItems() && copy.isMuffled());
            assertEquals(3, IntCircuitBehaviour.getCircuitConfiguration(copy.getCircuitInventory().getStackInSlot(0)));
            assertEquals(0x00FF00, copy.getPaintingColor());
            assertEquals("COVER_EAST", ((MachineControllerCover) copy.getCoverContainer().getCoverAtSide(Direction.UP)).getControllerMode());
            assertEquals(mask(Direction.NORTH, Direction.EAST), ((PipeBlockEntity<?, ?>) host.level().getBlockEntity(BASE.offset(3, 1, 4))).getConnections());
            MaintenanceHatchPartMachine hatchCopy = (MaintenanceHatchPartMachine) machine(host, BASE.offset(3, 1, 5));
            assertTrue(hatchCopy.getItemStackHandler().getStackInSlot(0).is(GTCEu.DUCT_TAPE.get()));
            // Exact float comparison works because the same 1.1F value is stored and read back.
            assertEquals(1.1F, hatchCopy.getDurationMultiplier());

            // A cable of the picked pipe from above one glass to above the other: each piece joins its neighbours.
            play.hold();
            play.press(MMKey.MODE_CABLE);
            // Looking at the moved cable picks its pipe type for the cable mode.
            host.lookAt(BASE.offset(3, 1, 4), Direction.UP);
            play.press(MMKey.PICK_BLOCK);
            play.mark(BASE.offset(0, 0, 8), BASE.offset(3, 0, 8));
            play.start(BASE.offset(3, 0, 8));
            for (int x = 0; x < 4; x++) {
                // The end at x 0 expects only EAST (32), the end at x 3 only WEST (16), and the
                // middle pieces both (48).
                int expected = (x > 0 ? mask(Direction.WEST) : 0) | (x < 3 ? mask(Direction.EAST) : 0);
                assertEquals(expected, ((PipeBlockEntity<?, ?>) host.level().getBlockEntity(BASE.offset(x, 1, 8))).getConnections(), "x " + x);
            }
        }
    }

    private static MetaMachine machine(Host host, BlockPos pos) {
        return ((MetaMachineBlockEntity) host.level().getBlockEntity(pos)).getMetaMachine();
    }

    /**
     * Sets one bit per side at its ordinal; repeated sides change nothing and no sides give 0.
     */
    private static int mask(Direction... sides) {
        int mask = 0;
        for (Direction side : sides) mask |= 1 << side.ordinal();
        return mask;
    }
}
