/*
 * Copies a Rechiseled stone-bricks block and its slab onto a glass target in paid mode. The
 * inventory holds only other items of the same recipes. Both blocks must be placed and both
 * payment items used up.
 */
package lu.zendarix.matter_manipulator.common.integration.rechiseled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.supermartijn642.rechiseled.Rechiseled;

import host.Host;

import lu.zendarix.matter_manipulator.common.integration.Play;
import lu.zendarix.matter_manipulator.common.localization.MMKey;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** A copy of Rechiseled blocks, in survival, paid with other variants of the same shape and worth. */
class RechiseledIntegrationTest {
    private static final BlockPos BASE = new BlockPos(4000, 64, 0);

    @Test
    void copyIsPaidWithSameWorthVariantsOfTheRecipe() {
        try (Play play = new Play(false)) {
            Host host = play.host;
            host.setBlock(BASE, Rechiseled.STONE_BRICKS.get().defaultBlockState());
            host.setBlock(BASE.east(), Rechiseled.STONE_BRICKS_SLAB.get().defaultBlockState());
            // This is the glass target, three blocks south; the copy lands on the layer above it.
            host.setBlock(BASE.offset(0, 0, 3), Blocks.GLASS.defaultBlockState());
            play.press(MMKey.MODE_COPY);
            // The inventory holds neither copied item, only a connecting variant and the vanilla slab of the same recipe.
            host.give(new ItemStack(Rechiseled.STONE_TILES_CONNECTING.get(), 1));
            host.give(new ItemStack(Items.STONE_SLAB, 1));
            play.mark(BASE, BASE.east());
            play.start(BASE.offset(0, 0, 3));

            // The placed blocks keep their copied types even though they were paid for with
            // different items.
            assertEquals(Rechiseled.STONE_BRICKS.get(), host.block(BASE.offset(0, 1, 3)).getBlock());
            assertEquals(Rechiseled.STONE_BRICKS_SLAB.get(), host.block(BASE.offset(1, 1, 3)).getBlock());
            // Both substitute items were spent, one for each placed block.
            assertFalse(host.player().getInventory().contains(new ItemStack(Rechiseled.STONE_TILES_CONNECTING.get())));
            assertFalse(host.player().getInventory().contains(new ItemStack(Items.STONE_SLAB)));
        }
    }
}
