package lu.zendarix.matter_manipulator.common.integration.rechiseled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.supermartijn642.rechiseled.Rechiseled;

import host.Host;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.common.integration.Play;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.junit.jupiter.api.Test;

/** J34: a copy of Rechiseled blocks, in survival, paid with other variants of the same shape and worth. */
class RechiseledIntegrationTest {
    private static final BlockPos BASE = new BlockPos(4000, 64, 0);

    @Test
    void copyIsPaidWithSameWorthVariantsOfTheRecipe() {
        Host host = TestGame.host();
        Vec3 start = host.player().position();
        float yRot = host.player().getYRot();
        float xRot = host.player().getXRot();
        host.setBlock(BASE, Rechiseled.STONE_BRICKS.get().defaultBlockState());
        host.setBlock(BASE.east(), Rechiseled.STONE_BRICKS_SLAB.get().defaultBlockState());
        host.setBlock(BASE.offset(0, 0, 3), Blocks.GLASS.defaultBlockState());
        ItemStack tool = new ItemStack(ModItems.MKIII.get());
        IEnergyStorage energy = Capabilities.EnergyStorage.ITEM.getCapability(tool, null);
        while (energy.receiveEnergy(Integer.MAX_VALUE, false) > 0) {
        }
        host.moveTo(new Vec3(4000.5, 65, 1.5), 0, 90);
        try {
            Play.selectTool(host, tool, MMKey.MODE_COPY);
            // The inventory holds neither copied item, only a connecting variant and the vanilla slab of the same recipe.
            host.give(new ItemStack(Rechiseled.STONE_TILES_CONNECTING.get(), 1));
            host.give(new ItemStack(Items.STONE_SLAB, 1));
            Play.mark(host, BASE);
            Play.mark(host, BASE.east());
            Play.startOn(host, BASE.offset(0, 0, 3));

            assertEquals(Rechiseled.STONE_BRICKS.get(), host.block(BASE.offset(0, 1, 3)).getBlock());
            assertEquals(Rechiseled.STONE_BRICKS_SLAB.get(), host.block(BASE.offset(1, 1, 3)).getBlock());
            assertFalse(host.player().getInventory().contains(new ItemStack(Rechiseled.STONE_TILES_CONNECTING.get())));
            assertFalse(host.player().getInventory().contains(new ItemStack(Items.STONE_SLAB)));
        } finally {
            host.hold(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            host.sneak(false);
            host.moveTo(start, yRot, xRot);
            for (var inventory : new Inventory[]{host.player().getInventory(), host.clientPlayer().getInventory()}) {
                for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                    ItemStack stack = inventory.getItem(slot);
                    if (stack.is(Rechiseled.STONE_TILES_CONNECTING.get().asItem()) || stack.is(Items.STONE_SLAB)) inventory.removeItemNoUpdate(slot);
                }
            }
        }
    }
}
