/*
 * Drives the client end to end through saving a capture. Three blocks are placed and two corners
 * are marked with the tool. The save prompt is opened from the tool's menu, where it must refuse
 * an empty name and accept a typed one. The server then captures the region, and the client bakes
 * a preview and writes the file. That file is decoded back, checked cell by cell and deleted.
 */
package lu.zendarix.matter_manipulator.client.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.client.ClientEvents;
import lu.zendarix.matter_manipulator.client.Play;
import lu.zendarix.matter_manipulator.client.gui.ManipulatorScreen;
import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintFiles;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class BlueprintSaveTest {
    @Test
    void savePromptRefusesAnEmptyNameThenTheClientWritesTheCaptureWithItsPreview() throws Exception {
        Host host = TestGame.host();
        try (Play.Scene scene = Play.scene(host)) {
            // The corners span x 3000..3002, y 64..65 and z 0..1, so the capture is 3x2x2. That is
            // twelve cells, of which only the three placed blocks are non-empty.
            BlockPos a = new BlockPos(3000, 64, 0);
            BlockPos b = new BlockPos(3002, 65, 1);
            host.setBlock(a, Blocks.STONE.defaultBlockState());
            host.setBlock(a.east(), Blocks.OAK_STAIRS.defaultBlockState());
            host.setBlock(b, Blocks.GLASS.defaultBlockState());
            host.moveTo(new Vec3(3001.5, 66, 3.5), 180, 30);
            host.hold(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MKIII.get()));
            Play.ctrl(host, ClientEvents.COPY);
            host.lookAt(a, Direction.UP);
            host.use();
            host.lookAt(b, Direction.UP);
            host.use();
            host.press(ClientEvents.OPEN_MENU);
            host.tick();
            Play.click(host, "save_blueprint");

            // An empty name can't be saved: the save button is off and Enter leaves the prompt open.
            assertEquals(0, Play.button(host, "blueprint_save")[4]);
            host.key(GLFW.GLFW_KEY_ENTER);
            assertInstanceOf(ManipulatorScreen.class, host.screen());
            host.type("Tower 13");
            Play.idle(host, 20); // planning actions (a save is one) are spaced apart
            host.key(GLFW.GLFW_KEY_ENTER);
            assertNull(host.screen());

            // The server captures over ticks and sends it down; the client bakes the preview over frames and writes the file.
            Play.until(host, () -> {
                host.frame();
                return host.clientMessages().contains("Blueprint written to Tower 13.mmbp.");
            });
            // The server reports three blocks, not twelve: the empty cells of the box are not
            // counted.
            assertTrue(host.messages().contains("Saved blueprint \"Tower 13\" with 3 blocks."), host.messages().toString());
            Path file = BlueprintLibrary.folder().resolve("Tower 13.mmbp");
            // The volume limit of 12 is exactly the capture's 3x2x2 cell count, and 1 << 20 bytes
            // bounds both the read and the decode.
            Blueprint saved = Blueprint.decode(BlueprintFiles.read(file, 1 << 20), 1 << 20, 12);
            assertEquals("Tower 13", saved.header().name());
            assertEquals(new BlockPos(3, 2, 2), saved.header().size());
            // Cells run x fastest, so index 0 is corner a and index 1 its east neighbour. Index
            // 11, the last, is corner b at offset (2, 1, 1).
            assertEquals(Blocks.STONE.defaultBlockState(), saved.at(0).state().resolve());
            assertEquals(Blocks.OAK_STAIRS.defaultBlockState(), saved.at(1).state().resolve());
            assertEquals(Blocks.GLASS.defaultBlockState(), saved.at(11).state().resolve());
            // fileStream is the blueprint stream with the preview section appended, so it is
            // longer only when a preview was baked.
            assertTrue(saved.fileStream().length > saved.stream().length, "the file holds a baked preview");
            Files.delete(file);
        }
    }
}
