/*
 * Checks the paste anchor of an MKII in copy mode: the HUD size readout while B is not yet marked,
 * the anchor following the crosshair, pinning and unpinning it by use, sneak-use starting the
 * paste at the aim, and a start refused when the aim is past the tier's range. The anchor is read
 * as coordC of the held tool, which is empty while the paste follows the crosshair. HUD lines are
 * read through Play.hud and matched by their prefix, and the text after the prefix is compared
 * with the anchor's toShortString form.
 */
package lu.zendarix.matter_manipulator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import host.Host;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.common.registry.ModItems;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PasteFollowTest {
    /**
     * Empty while the paste follows the crosshair; present once it is pinned or a paste has
     * started.
     */
    private static Optional<BlockPos> anchor(Host host) {
        return ToolState.get(host.player().getMainHandItem()).coordC();
    }

    /** The HUD line that starts so, without its start. */
    private static String hud(Host host, String start) {
        // If no line matches, the AssertionError lists every HUD line, so the failure shows what
        // was drawn.
        List<String> lines = Play.hud(host);
        return lines.stream().filter(line -> line.startsWith(start)).findFirst().orElseThrow(() -> new AssertionError(lines.toString()))
                .substring(start.length());
    }

    @Test
    void pendingSizeThenThePasteFollowsIsPinnedUnpinnedStartedAndRefusedOutOfRange() {
        Host host = TestGame.host();
        try (Play.Scene scene = Play.scene(host)) {
            BlockPos a = new BlockPos(3700, 64, 0);
            BlockPos b = new BlockPos(3702, 64, 0);
            // Three blocks north of the row; the ground the paste is aimed at.
            BlockPos floor = new BlockPos(3701, 64, -3);
            host.setBlock(a, Blocks.STONE.defaultBlockState());
            host.setBlock(b, Blocks.GLASS.defaultBlockState());
            host.setBlock(floor, Blocks.STONE.defaultBlockState());
            Vec3 stand = new Vec3(3701.5, 65, 2.5);
            host.moveTo(stand, 180, 0);
            host.hold(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MKII.get()));
            host.creative(true);
            Play.ctrl(host, ClientEvents.COPY);

            // With A marked, the HUD gives the size of the box up to the block looked at.
            host.lookAt(a, Direction.UP);
            host.use();
            host.tick();
            host.lookAt(b, Direction.UP);
            // Only looked at, not yet marked: from x 3700 to 3702 is 3 blocks wide, 1 high and 1
            // deep.
            assertTrue(Play.hud(host).contains("3 x 1 x 1 (3 blocks)"), Play.hud(host).toString());
            host.use();
            host.tick();

            // The paste follows the aim; use pins it there, and use again lets it follow.
            host.lookAt(floor, Direction.UP);
            // The text after the prefix is the aimed position in the same "x, y, z" form as
            // toShortString, compared with the pinned anchor below.
            String aimed = hud(host, "Following ");
            host.use();
            host.tick();
            assertEquals("Pinned " + aimed, Play.hud(host).get(0));
            assertTrue(host.messages().contains("Paste anchor pinned at " + aimed + "."));
            assertEquals(aimed, anchor(host).orElseThrow().toShortString());
            host.use();
            host.tick();
            // The second use clears the anchor instead of pinning again.
            assertEquals(Optional.empty(), anchor(host));
            assertEquals("The paste follows the crosshair.", host.messages().get(host.messages().size() - 1));

            // Sneak-use starts the paste at the aim (lower, as the eyes are), a moment after the last planning action.
            Play.idle(host, 20);
            host.sneak(true);
            String low = hud(host, "Following ");
            host.use();
            // The anchor is set once the paste starts, and stays at the aim seen just before.
            Play.until(host, () -> anchor(host).isPresent());
            BlockPos c = anchor(host).orElseThrow();
            assertEquals(low, c.toShortString());
            // The copied row is stone, an empty block and glass, so the glass lands two blocks
            // east of the anchor and the stone on it.
            Play.until(host, () -> host.block(c.offset(2, 0, 0)).is(Blocks.GLASS));
            assertTrue(host.block(c).is(Blocks.STONE));
            host.sneak(false);
            // A plain use after the paste clears the anchor, as unpinning did.
            host.use();
            host.tick();
            assertEquals(Optional.empty(), anchor(host));

            // Aimed past the MKII's 128 blocks (west, into the void), the start is refused on the client.
            host.moveTo(stand, 90, 0);
            // 3701 - 3572 is 129 blocks west, past the 128-block range.
            assertEquals("3572, 66, 2", hud(host, "Out of range "));
            host.sneak(true);
            host.use();
            host.tick();
            assertEquals("A marked coordinate is farther than this tier's 128-block range.", host.clientMessages().get(host.clientMessages().size() - 1));
            // The anchor stays empty, so no paste was started.
            assertEquals(Optional.empty(), anchor(host));
        }
    }
}
