/*
 * Checks the mod's key mappings: how many are in its category, which six have default keys and
 * that the rest are unbound. It then drives a held MKIII with those keys through mode switching,
 * marking, block picking, starting a build, opening and closing the menu, and toggling the cable
 * search progress display. A second test runs the oregallery client command, then posts the client
 * command registration event to a fresh dispatcher with FMLEnvironment.production set to true, and
 * checks that nothing is added. Each test wraps its work in Play.scene so the player, hands, keys
 * and clipboard are put back for the other tests.
 */
package lu.zendarix.matter_manipulator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.mojang.brigadier.CommandDispatcher;

import host.Host;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.client.gui.ManipulatorScreen;
import lu.zendarix.matter_manipulator.client.preview.PreviewRenderer;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.manipulator.BlockSlot;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.registry.ModItems;
import lu.zendarix.matter_manipulator.common.state.ToolState;
import lu.zendarix.oreui.OreGalleryScreen;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class KeysTest {
    /**
     * Read again from the main hand on every call, so each assertion sees the tool's current
     * state.
     */
    private static ToolState tool(Host host) {
        return ToolState.get(host.player().getMainHandItem());
    }

    @Test
    void keyMappingsHaveTheirDefaultsAndActOnTheHeldTool() {
        Host host = TestGame.host();
        try (Play.Scene scene = Play.scene(host)) {
            // One category: the menu on G, copy, cut and paste on C, X and V, the modifiers on the left Control and Alt; the rest unbound.
            Map<String, Integer> keys = host.keyMappings().stream().filter(key -> key.getCategory().equals(MMKey.CATEGORY.getTranslationKey()))
                    .collect(Collectors.toMap(key -> key.getName(), key -> key.getKey().getValue()));
            // Six bound plus twenty-seven unbound makes the thirty-three.
            assertEquals(33, keys.size());
            assertEquals(List.of(GLFW.GLFW_KEY_G, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_LEFT_ALT),
                    List.of(MMKey.OPEN_MENU, MMKey.COPY, MMKey.CUT, MMKey.PASTE, MMKey.NUDGE_MODIFIER, MMKey.RESIZE_MODIFIER).stream()
                            .map(key -> keys.get(key.getTranslationKey())).toList());
            // Together with the six checked above this covers all thirty-three, so no other
            // mapping has a default key.
            assertEquals(27, keys.values().stream().filter(code -> code == GLFW.GLFW_KEY_UNKNOWN).count());

            BlockPos a = new BlockPos(3500, 64, 0);
            BlockPos b = new BlockPos(3502, 64, 0);
            host.setBlock(a, Blocks.STONE.defaultBlockState());
            host.setBlock(b, Blocks.GLASS.defaultBlockState());
            // A yaw of 180 faces north, toward the two blocks at z 0, from the block between them.
            host.moveTo(new Vec3(3501.5, 65, 2.5), 180, 0);
            host.hold(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MKIII.get()));
            host.creative(true);

            // Copy and cut act only with Control held; an action key picks its mode.
            host.press(ClientEvents.COPY);
            // A plain press without Control is handled on this tick but leaves the mode at
            // GEOMETRY.
            host.tick();
            assertEquals(ManipulatorMode.GEOMETRY, tool(host).mode());
            Play.ctrl(host, ClientEvents.COPY);
            assertEquals(ManipulatorMode.COPY, tool(host).mode());
            Play.ctrl(host, ClientEvents.CUT);
            assertEquals(ManipulatorMode.MOVE, tool(host).mode());
            // A mode key needs no Control.
            host.press(TestGame.key(MMKey.MODE_GEOMETRY));
            host.tick();
            assertEquals(ManipulatorMode.GEOMETRY, tool(host).mode());

            // Marks A and B, then pick glass under the crosshair (nothing there is said on the action bar).
            host.lookAt(a, Direction.UP);
            // The first use marks A, the second marks B.
            host.use();
            host.lookAt(b, Direction.UP);
            host.use();
            host.press(ClientEvents.PICK_BLOCK);
            host.tick();
            // The picked block is the glass at B, the block looked at, and it goes into the VOLUME
            // slot.
            assertEquals(Blocks.GLASS.defaultBlockState(), tool(host).slot(BlockSlot.VOLUME).orElseThrow().resolve());
            // A pitch of -90 looks straight up, where there is no block to pick.
            host.moveTo(new Vec3(3501.5, 65, 2.5), 0, -90);
            host.press(ClientEvents.PICK_BLOCK);
            host.tick();
            assertEquals("Look at a block to pick it.", host.clientMessages().get(host.clientMessages().size() - 1));

            // Control and V start the build (a moment after the last planning action, as the throttle asks).
            Play.idle(host, 20);
            Play.ctrl(host, ClientEvents.PASTE);
            // The build fills the box from A to B with the picked glass; the block between them,
            // empty before, turning to glass shows it ran.
            Play.until(host, () -> host.block(a.east()).is(Blocks.GLASS));

            host.press(ClientEvents.OPEN_MENU);
            host.tick();
            assertInstanceOf(ManipulatorScreen.class, host.screen());
            // Escape closes the manipulator screen.
            host.key(GLFW.GLFW_KEY_ESCAPE);
            assertNull(host.screen());

            // The setting is static, so the test checks that it flips and then presses again to
            // leave it as found.
            boolean progress = PreviewRenderer.renderCableSearchProgress();
            host.press(TestGame.key(MMKey.TOGGLE_CABLE_SEARCH_PROGRESS));
            host.tick();
            assertNotEquals(progress, PreviewRenderer.renderCableSearchProgress());
            host.press(TestGame.key(MMKey.TOGGLE_CABLE_SEARCH_PROGRESS));
            host.tick();
        }
    }

    @Test
    void galleryCommandOpensTheGalleryAndIsNotThereInProduction() {
        Host host = TestGame.host();
        try (Play.Scene scene = Play.scene(host)) {
            host.command("oregallery");
            host.tick();
            assertInstanceOf(OreGalleryScreen.class, host.screen());
        }
        // A fresh dispatcher holds only what the listeners add during this one event.
        CommandDispatcher<CommandSourceStack> production = new CommandDispatcher<>();
        // The production flag is global, so the finally block sets it back even if a listener
        // throws.
        FMLEnvironment.production = true;
        try {
            NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(production));
        } finally {
            FMLEnvironment.production = false;
        }
        assertNull(production.getRoot().getChild("oregallery"));
        // No listener in the test game adds any client command in production.
        assertTrue(production.getRoot().getChildren().isEmpty());
    }
}
