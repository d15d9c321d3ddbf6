package lu.zendarix.matter_manipulator.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.blaze3d.systems.RenderSystem;

import host.Host;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.client.ClientEvents;
import lu.zendarix.matter_manipulator.client.blueprint.BlueprintLibrary;
import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintFiles;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.ShapeType;
import lu.zendarix.matter_manipulator.common.registry.ModItems;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The manipulator screen at the host's 427x240 GUI size (compact layout): mode tabs at x 14-81 from y 51, 24 px
 * apart (Copy, Blueprint, Cable, Move, Exchange, Geometry); the first control rows at x 152-264 from y 52, 24 px
 * apart; the 3-D view's well at (283, 66), 130x160.
 */
class ManipulatorScreenTest {
    @Test
    void screenOpensFromItsKeyAndItsModeTabDropdownAndSwitchReachTheServersToolState() {
        Host host = TestGame.host();
        host.hold(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MKIII.get()));
        host.press(ClientEvents.OPEN_MENU);
        host.tick();
        assertInstanceOf(ManipulatorScreen.class, host.screen());
        host.frame();

        host.click(47, 62);
        host.tick();
        assertEquals(ManipulatorMode.COPY, serverState(host).mode());
        host.frame();

        // The Geometry tab, then its shape dropdown, whose options open below it, 18 px each: Line is the second.
        host.click(47, 182);
        host.frame();
        host.click(200, 63);
        host.frame();
        host.click(200, 101);
        // The floating placement switch under the selection readouts.
        host.click(130, 177);
        host.tick();
        host.frame();
        ToolState state = serverState(host);
        assertEquals(ManipulatorMode.GEOMETRY, state.mode());
        assertEquals(ShapeType.LINE, state.shape());
        assertTrue(state.floatingPlacement());
        assertTrue(ToolState.get(host.clientPlayer().getMainHandItem()).floatingPlacement());

        host.key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(host.screen());
        host.hold(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void viewOfAMarkedSelectionIsDrawnTurnedByADragZoomedByAScrollAndShowsALibraryBlueprint() throws Exception {
        Host host = TestGame.host();
        Vec3 position = host.player().position();
        float yRot = host.player().getYRot();
        float xRot = host.player().getXRot();
        // A 3x3 stone floor; standing on it, the player marks two opposite corners (the first mark picks stone).
        BlockPos a = new BlockPos(7000, 64, 0);
        BlockPos b = new BlockPos(7002, 64, 2);
        for (BlockPos pos : BlockPos.betweenClosed(a, b)) host.setBlock(pos, Blocks.STONE.defaultBlockState());
        host.moveTo(new Vec3(7001.5, 65, 1.5), 0, 0);
        host.hold(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MKIII.get()));
        host.lookAt(a, Direction.UP);
        host.use();
        host.lookAt(b, Direction.UP);
        host.use();
        host.press(ClientEvents.OPEN_MENU);
        host.tick();

        // The planned cuboid's nine blocks, six faces of four vertices each, seen from the fitted distance.
        RenderSystem.Draw view = viewDraw(host);
        assertNotNull(view);
        assertEquals(9 * 24, view.vertices());
        assertEquals(3 * 1.65F + 2.0F, distance(view.modelView()), 1e-4F);

        assertTrue(host.drag(330, 150, 350, 160));
        Matrix4f turned = viewDraw(host).modelView();
        assertNotEquals(view.modelView(), turned);
        assertEquals(distance(view.modelView()), distance(turned), 1e-4F);
        assertTrue(host.scroll(348, 150, 1));
        assertTrue(distance(viewDraw(host).modelView()) < distance(turned));

        // A blueprint file of two stone blocks in the library: the Blueprint tab, its library page, the first row.
        CapturedBlock stone = CapturedBlock.simple(Blocks.STONE.defaultBlockState());
        Path file = BlueprintLibrary.folder().resolve("pair.mmbp");
        Files.createDirectories(file.getParent());
        BlueprintFiles.write(file, Blueprint.encode("Pair", new BlockPos(2, 1, 1), new CapturedBlock[]{stone, stone}).fileStream());
        host.click(47, 86);
        host.tick();
        host.frame();
        host.click(124, 111);
        host.key(GLFW.GLFW_KEY_DOWN);
        // The file is read on a worker thread and handed back on a tick.
        RenderSystem.Draw library = null;
        for (int i = 0; i < 200 && library == null; i++) {
            Thread.sleep(5);
            host.tick();
            library = viewDraw(host);
        }
        assertNotNull(library);
        assertEquals(2 * 24, library.vertices());

        host.key(GLFW.GLFW_KEY_ESCAPE);
        host.hold(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.moveTo(position, yRot, xRot);
        Files.delete(file);
    }

    private static ToolState serverState(Host host) {
        return ToolState.get(host.player().getMainHandItem());
    }

    /** The frame's draw of the screen's 3-D view: the one under a perspective projection, or null. */
    private static RenderSystem.Draw viewDraw(Host host) {
        return host.frame().stream().filter(draw -> draw.projection().m23() == -1.0F).findFirst().orElse(null);
    }

    /** How far the camera stands from the point it looks at, the view's centre. */
    private static float distance(Matrix4f modelView) {
        return modelView.getTranslation(new Vector3f()).length();
    }
}
