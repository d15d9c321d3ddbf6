/*
 * Checks that a block integration registered by another loaded mod is called while the manipulator
 * previews a copy, pastes it and moves a selection, and that registering an integration once setup
 * is over throws. Three signal blocks are laid in a row with their directions put in
 * SignalAddon.POINTING, copied with a quarter turn, then cut and pasted elsewhere. After each
 * phase the test reads SignalAddon.CALLS, to see which hooks ran and at which positions, and
 * POINTING, to see where each signal ended up. Both are static and shared with the whole test
 * game, so CALLS is cleared before each phase is checked.
 */
package lu.zendarix.matter_manipulator.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import lu.zendarix.matter_manipulator.api.client.ClientIntegrations;
import lu.zendarix.matter_manipulator.common.integration.Play;
import lu.zendarix.matter_manipulator.common.localization.MMKey;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class IntegrationApiTest {
    /** SignalAddon, loaded by the test game, registered its integration from its constructor. */
    @Test
    void anotherModsIntegrationRunsDuringPreviewCopyAndMoveAndALateOneIsRefused() {
        try (Play play = new Play(true)) {
            BlockPos a = new BlockPos(5000, 100, 0);
            List<Direction> pointing = List.of(Direction.NORTH, Direction.EAST, Direction.DOWN);
            // Signal i sits at x + i and points north, east and down in turn; the down one is what
            // the integration later refuses.
            for (int i = 0; i < 3; i++) {
                play.host.setBlock(a.offset(i, 0, 0), SignalAddon.SIGNAL.get().defaultBlockState());
                SignalAddon.POINTING.put(a.offset(i, 0, 0), pointing.get(i));
            }
            BlockPos copyGround = new BlockPos(5010, 99, 0);
            BlockPos moveGround = new BlockPos(5020, 99, 0);
            play.host.setBlock(copyGround, Blocks.STONE.defaultBlockState());
            play.host.setBlock(moveGround, Blocks.STONE.defaultBlockState());
            // Cleared so the first assertion sees only the preview's calls.
            SignalAddon.CALLS.clear();

            // Copy turned a quarter: the preview and the paste both turn the signals.
            play.ctrl(MMKey.COPY);
            play.mark(a, a.offset(2, 0, 0));
            play.press(MMKey.ROTATE_Y);
            play.host.lookAt(copyGround, Direction.UP);
            // A few frames and ticks give the preview time to be built and to call fromWorld for
            // each signal.
            for (int i = 0; i < 3; i++) {
                play.host.frame();
                play.host.tick();
            }
            // Preview positions are relative to the preview: the row along x becomes a row along z
            // after the turn, north turns to east, east to south, and down stays down.
            assertEquals(List.of("preview 0,0,0 east", "preview 0,0,1 south", "preview 0,0,2 down"), SignalAddon.CALLS);
            SignalAddon.CALLS.clear();
            play.paste(copyGround);
            // The turned row lands one block above the ground block, along z from -1 to 1; apply
            // is called for all three, the refused one included.
            assertEquals(List.of("copy_template 5010,100,-1", "copy_template 5010,100,0", "copy_template 5010,100,1"), SignalAddon.CALLS);
            assertEquals(Direction.EAST, SignalAddon.POINTING.get(new BlockPos(5010, 100, -1)));
            assertEquals(Direction.SOUTH, SignalAddon.POINTING.get(new BlockPos(5010, 100, 0)));
            // The signal turned into the ground is refused by the integration, and the player told why.
            assertTrue(play.host.block(new BlockPos(5010, 100, 1)).isAir());
            // The count and the text of the rejection in SignalAddon.apply are joined into one
            // skipped line, with a full stop added.
            assertTrue(play.host.messages().contains("Skipped: 1 x refused by its integration: A signal can't point into the ground."));

            // Moved the same way: the integration places each signal where it lands.
            SignalAddon.POINTING.put(a.offset(2, 0, 0), Direction.UP);
            SignalAddon.CALLS.clear();
            // Control and X pick move mode; the selection is cleared and marked again so the move
            // takes the same three blocks.
            play.ctrl(MMKey.CUT);
            play.press(MMKey.CLEAR_SELECTION);
            play.mark(a, a.offset(2, 0, 0));
            play.paste(moveGround);
            assertEquals(List.of("move_transfer 5020,100,-1", "move_transfer 5020,100,0", "move_transfer 5020,100,1"), SignalAddon.CALLS);
            Map<Direction, BlockPos> moved = Map.of(Direction.EAST, new BlockPos(5020, 100, -1), Direction.SOUTH, new BlockPos(5020, 100, 0), Direction.UP, new BlockPos(5020, 100, 1));
            moved.forEach((points, pos) -> {
                assertTrue(play.host.block(pos).is(SignalAddon.SIGNAL.get()));
                assertEquals(points, SignalAddon.POINTING.get(pos));
            });
            // The move leaves the source empty.
            assertTrue(play.host.block(a).isAir());
        }

        // Setup has built the registries: a registration now would be lost, so it is refused.
        assertThrows(IllegalStateException.class, () -> Integrations.register(registrar -> {}));
        assertThrows(IllegalStateException.class, () -> ClientIntegrations.register(registrar -> {}));
    }
}
