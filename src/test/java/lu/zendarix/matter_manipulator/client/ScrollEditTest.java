package lu.zendarix.matter_manipulator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import host.Host;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.registry.ModItems;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ScrollEditTest {
    private static ToolState tool(Host host) {
        return ToolState.get(host.player().getMainHandItem());
    }

    /** Turns of the wheel over the world, sent when the client tick ends; the server applies them on its tick. */
    private static void scroll(Host host, double... deltas) {
        for (double delta : deltas) assertTrue(host.scrollWorld(delta));
        host.tick();
    }

    @Test
    void withAModifierHeldTheWheelMovesResizesNudgesOrSetsTheDistanceAsTheHudSays() {
        Host host = TestGame.host();
        try (Play.Scene scene = Play.scene(host)) {
            BlockPos a = new BlockPos(3600, 64, 0);
            BlockPos b = new BlockPos(3602, 64, 0);
            BlockPos floor = new BlockPos(3601, 64, -2);
            for (BlockPos pos : new BlockPos[]{a, b, floor}) host.setBlock(pos, Blocks.STONE.defaultBlockState());
            Vec3 stand = new Vec3(3601.5, 65, 2.5);
            host.moveTo(stand, 180, 0);
            host.hold(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MKIII.get()));
            Play.ctrl(host, ClientEvents.COPY);
            host.lookAt(a, Direction.UP);
            host.use();
            host.lookAt(b, Direction.UP);
            host.use();
            host.tick();
            host.moveTo(stand, 180, 0);
            assertFalse(host.scrollWorld(1), "without a modifier the wheel is the hotbar's");

            // Nudge: the selection moves along the look, three steps in one tick at once.
            host.holdKey(ClientEvents.NUDGE_MODIFIER, true);
            assertTrue(Play.hud(host).contains("Scroll: move selection north"), Play.hud(host).toString());
            scroll(host, 1, 1, 1);
            assertEquals(Optional.of(a.offset(0, 0, -3)), tool(host).coordA());
            assertEquals(Optional.of(b.offset(0, 0, -3)), tool(host).coordB());

            // Resize, with the nudge modifier up: the looked-at face grows, or shrinks back.
            host.holdKey(ClientEvents.NUDGE_MODIFIER, false);
            host.holdKey(ClientEvents.RESIZE_MODIFIER, true);
            assertTrue(Play.hud(host).contains("Scroll: resize north face"));
            scroll(host, 1, 1, -1);
            assertEquals(Optional.of(b.offset(0, 0, -4)), tool(host).coordB());
            host.holdKey(ClientEvents.RESIZE_MODIFIER, false);

            // A pinned paste anchor is nudged instead; a turn back moves it the other way.
            host.lookAt(floor, Direction.UP);
            host.use();
            host.tick();
            BlockPos c = tool(host).coordC().orElseThrow();
            host.moveTo(stand, 180, 0);
            host.holdKey(ClientEvents.NUDGE_MODIFIER, true);
            assertTrue(Play.hud(host).contains("Scroll: move paste north"));
            scroll(host, -1, -1);
            assertEquals(Optional.of(c.offset(0, 0, 2)), tool(host).coordC());

            // With floating placement in geometry mode, it sets the floating distance, from the reach of 4.5 on.
            host.press(TestGame.key(MMKey.MODE_GEOMETRY));
            host.press(TestGame.key(MMKey.TOGGLE_FLOATING_PLACEMENT));
            host.tick();
            assertTrue(Play.hud(host).contains("Scroll: distance 4"), Play.hud(host).toString());
            scroll(host, 1, 1);
            assertEquals(6, tool(host).floatingDistance());
            assertTrue(Play.hud(host).contains("Scroll: distance 6"));
        }
    }
}
