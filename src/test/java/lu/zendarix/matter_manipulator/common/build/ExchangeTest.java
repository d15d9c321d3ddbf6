/*
 * Checks exchange mode: a plain pick sets the replacement target, a shift-pick names the one block
 * kind to replace, and only cells of that kind inside the marked box are swapped. The first start
 * is refused until that whitelist is set. The second start replaces the chests and checks that the
 * chest blocks and the diamonds inside one come back to the inventory rather than the ground, and
 * that each swap is charged.
 */
package lu.zendarix.matter_manipulator.common.build;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import host.Host;

import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Exchange, in x 1200 to 1299. */
class ExchangeTest {
    @Test
    void whitelistedBlocksAreReplacedByThePickedTargetAndTheirDropsReachThePlayer() {
        try (Play play = new Play()) {
            Host host = play.host;
            play.hold(ModItems.MKI.get(), 1_000_000);
            host.give(new ItemStack(Items.OAK_PLANKS, 10));
            play.press(MMKey.MODE_EXCHANGE);
            // Chests and stone in turn; the first chest holds five diamonds.
            BlockPos a = new BlockPos(1200, 64, 0), b = new BlockPos(1202, 64, 1);
            // The box from A to B is 3 by 1 by 2, six cells; x 1200 and 1202 get chests and x 1201
            // stone, so four chests and two stones.
            for (BlockPos p : BlockPos.betweenClosed(a, b)) host.setBlock(p, (p.getX() % 2 == 0 ? Blocks.CHEST : Blocks.STONE).defaultBlockState());
            ((ChestBlockEntity) host.level().getBlockEntity(a)).setItem(0, new ItemStack(Items.DIAMOND, 5));
            BlockPos planks = new BlockPos(1200, 64, 3);
            host.setBlock(planks, Blocks.OAK_PLANKS.defaultBlockState());
            host.moveTo(new Vec3(1200.5, 65, 3.5), 0, 0);
            host.lookAt(planks, Direction.UP);
            // A plain pick sets the exchange target, not the whitelist.
            play.press(MMKey.PICK_BLOCK);
            play.mark(a);
            play.mark(b);
            play.start(5);
            assertEquals(List.of("Stored Exchange Target as minecraft:oak_planks.", "Stored A at 1200, 64, 0.", "Stored B at 1202, 64, 1.",
                    "Pick a replace whitelist block first."), play.messages());

            // Shift + pick sets the whitelist instead of the target.
            host.lookAt(b, Direction.UP);
            // Holding left shift while picking the chest at B turns the pick into the whitelist.
            host.holdRawKey(GLFW.GLFW_KEY_LEFT_SHIFT, true);
            play.press(MMKey.PICK_BLOCK);
            host.holdRawKey(GLFW.GLFW_KEY_LEFT_SHIFT, false);
            play.start(40);
            assertEquals(List.of("Stored Replace as minecraft:chest.", "Queued 4 operations.", "Matter manipulation complete: 4 changed, 0 skipped."),
                    play.messages());
            // Only the four chest cells turned to planks; the stone at x 1201 is not on the
            // whitelist and stays.
            for (BlockPos p : BlockPos.betweenClosed(a, b)) assertEquals(p.getX() % 2 == 0 ? Blocks.OAK_PLANKS : Blocks.STONE, host.block(p).getBlock());
            // 10 planks given, 4 used.
            assertEquals(6, play.count(Items.OAK_PLANKS));
            assertEquals(4, play.count(Items.CHEST));
            // The diamonds from the first chest reach the player along with the chest blocks
            // themselves.
            assertEquals(5, play.count(Items.DIAMOND));
            // No dropped item entities are left in the world.
            assertEquals(List.of(), host.level().getAllEntities().stream().filter(e -> e instanceof ItemEntity).toList());
            // Four swaps at the tier's FE per block each.
            assertEquals(1_000_000 - 4 * ManipulatorTier.MKI.fePerBlock(), play.energy());
        }
    }
}
