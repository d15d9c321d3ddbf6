/*
 * Exercises the client's blueprint library page with files written straight into its folder. The
 * first test lists, refreshes and loads files, and checks that a file whose bytes were altered is
 * reported on load. It also pastes a loaded blueprint larger than one upload chunk into the world.
 * The second copies a blueprint to the clipboard as text and refuses unrelated clipboard text. It
 * then saves a wrapped copy back as a file. Helpers build blueprints, open the page and move its
 * selection.
 */
package lu.zendarix.matter_manipulator.client.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Host;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.client.ClientEvents;
import lu.zendarix.matter_manipulator.client.Play;
import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintFiles;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.network.BlueprintUploadPacket;
import lu.zendarix.matter_manipulator.common.registry.ModItems;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class LibraryTest {
    /** A blueprint of this size with stone in its first and last cells, the rest empty. */
    private static Blueprint blueprint(String name, BlockPos size) {
        // Unset slots stay null, and null cells decode as empty, so the blueprint holds just two
        // stone blocks. It holds one if the size is 1x1x1, where first and last coincide.
        CapturedBlock[] cells = new CapturedBlock[size.getX() * size.getY() * size.getZ()];
        cells[0] = cells[cells.length - 1] = CapturedBlock.simple(Blocks.STONE.defaultBlockState());
        return Blueprint.encode(name, size, cells);
    }

    private static Path file(String name) {
        return BlueprintLibrary.folder().resolve(name + ".mmbp");
    }

    /** Holds a manipulator in blueprint mode and opens the screen's library page. */
    private static void openLibrary(Host host) {
        host.hold(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MKIII.get()));
        host.press(TestGame.key(MMKey.MODE_BLUEPRINT));
        host.press(ClientEvents.OPEN_MENU);
        host.ticks(2);
        host.frame();
        Play.click(host, "library");
    }

    /** Moves the page's selection to the entry of this name with the arrow keys. */
    private static void select(Host host, String name) {
        List<String> names = BlueprintLibrary.entries().stream().map(entry -> entry.header().name()).toList();
        // Up is pressed once per entry, then Down as many times as the name's index in entries(),
        // so the page's rows are taken to follow that list's order. A missing name gives indexOf
        // -1 and no Down press.
        for (int i = 0; i < names.size(); i++) host.key(GLFW.GLFW_KEY_UP);
        for (int i = 0; i < names.indexOf(name); i++) host.key(GLFW.GLFW_KEY_DOWN);
    }

    @Test
    void libraryListsRefreshesReportsADamagedFileAndLoadsABlueprintInChunksThatThenPastes() throws Exception {
        Host host = TestGame.host();
        try (Play.Scene scene = Play.scene(host)) {
            Blueprint hall = blueprint("Hall 14", new BlockPos(40, 20, 40));
            // 40x20x40 is 32000 cells, and the stream must exceed one upload chunk so that loading
            // has to send it in parts.
            assertTrue(hall.stream().length > BlueprintUploadPacket.CHUNK_BYTES);
            BlueprintFiles.write(file("Hall 14"), hall.fileStream());
            // The file named Torn 14 holds a blueprint named Annex 14: the page lists entries by
            // the name in each header, not by file name.
            BlueprintFiles.write(file("Torn 14"), blueprint("Annex 14", new BlockPos(2, 2, 2)).fileStream());
            host.setBlock(new BlockPos(3300, 63, 0), Blocks.STONE.defaultBlockState());
            host.moveTo(new Vec3(3300.5, 64, 3.5), 180, 0);
            host.creative(true);
            openLibrary(host);
            assertTrue(BlueprintLibrary.entries().stream().anyMatch(entry -> entry.header().name().equals("Annex 14")));
            Play.click(host, "open_folder");
            assertTrue(Util.getPlatform().openedFiles().contains(BlueprintLibrary.folder().toFile()));

            // A file changed in place shows once the page is refreshed; its damaged cells are reported when it is loaded.
            byte[] torn = blueprint("Torn 14", new BlockPos(2, 2, 2)).stream();
            // The header still reads, so the new name shows after refresh. The altered last byte
            // breaks the full decode's hash check, as in the damaged case of BlueprintTest.
            torn[torn.length - 1] = 5;
            BlueprintFiles.write(file("Torn 14"), torn);
            Play.click(host, "refresh");
            List<String> names = BlueprintLibrary.entries().stream().map(entry -> entry.header().name()).toList();
            assertTrue(names.contains("Torn 14") && !names.contains("Annex 14"), names.toString());
            select(host, "Torn 14");
            host.key(GLFW.GLFW_KEY_ENTER);
            Play.until(host, () -> Play.libraryLine(host.screen()) != null);
            assertTrue(Play.libraryLine(host.screen()).startsWith("Could not read the blueprint file Torn 14.mmbp: "), Play.libraryLine(host.screen()));

            // Loading uploads the blueprint in two chunks; the server binds it to the tool.
            select(host, "Hall 14");
            host.key(GLFW.GLFW_KEY_ENTER);
            Play.until(host, () -> host.messages().contains("Loaded blueprint \"Hall 14\"."));
            // The client's copy of the held item carries the bound reference, so the server's
            // change has come back down.
            assertEquals("Hall 14", ToolState.get(host.clientPlayer().getMainHandItem()).blueprintRef().orElseThrow().name());

            // Sneak-use pastes it at the anchor the aim gives.
            host.key(GLFW.GLFW_KEY_ESCAPE);
            Play.idle(host, 20); // planning actions are spaced apart
            host.lookAt(new BlockPos(3300, 63, 0), Direction.UP);
            host.sneak(true);
            host.use();
            // coordC, set on the server's tool state by the sneak-use, is the paste anchor the
            // checks below offset from.
            Play.until(host, () -> ToolState.get(host.player().getMainHandItem()).coordC().isPresent());
            BlockPos c = ToolState.get(host.player().getMainHandItem()).coordC().orElseThrow();
            // Offset (39, 19, 39) is the far corner of the 40x20x40 box, the last cell, so waiting
            // for it waits for the whole paste.
            Play.until(host, () -> host.block(c.offset(39, 19, 39)).is(Blocks.STONE));
            assertTrue(host.block(c).is(Blocks.STONE));
            // c.east() is cell 1, left null by the helper, so it must stay air.
            assertTrue(host.block(c.east()).isAir());
            Files.delete(file("Hall 14"));
            Files.delete(file("Torn 14"));
        }
    }

    @Test
    void copyToTheClipboardRefusesOtherTextAndPastesBackEvenWrappedOverLines() throws Exception {
        Host host = TestGame.host();
        try (Play.Scene scene = Play.scene(host)) {
            // A 3x3x1 box, so stone sits in cells 0 and 8 only.
            Blueprint gate = blueprint("Gate 15", new BlockPos(3, 3, 1));
            BlueprintFiles.write(file("Gate 15"), gate.fileStream());
            host.moveTo(new Vec3(3400.5, 64, 0.5), 0, 0);
            openLibrary(host);
            select(host, "Gate 15");
            Play.click(host, "library_copy");
            Play.until(host, () -> Play.libraryLine(host.screen()) != null);
            String copied = host.minecraft().keyboardHandler.getClipboard();
            assertEquals("Copied \"Gate 15\" to the clipboard (" + copied.length() + " characters).", Play.libraryLine(host.screen()));
            assertTrue(copied.startsWith("mmbp1:"), copied);

            host.minecraft().keyboardHandler.setClipboard("Gate 15, see the file");
            Play.click(host, "library_paste");
            Play.until(host, () -> Play.libraryLine(host.screen()).startsWith("The clipboard"));
            assertEquals("The clipboard holds no blueprint string (one starts with mmbp1:).", Play.libraryLine(host.screen()));

            // The string as a chat or a mail may wrap it; pasted back into a library that lost the file, it is saved again.
            Files.delete(file("Gate 15"));
            // The lookbehind on \G splits the string into 40-character pieces; a 100-character
            // string gives 40, 40 and 20. These are joined by newlines, with leading spaces and a
            // trailing newline, so the paste has to ignore that whitespace.
            host.minecraft().keyboardHandler.setClipboard("  " + String.join("\n", copied.split("(?<=\\G.{40})")) + "\n");
            Play.click(host, "library_paste");
            // Escape closes the page; the bake goes on over frames.
            Screen page = host.screen();
            host.key(GLFW.GLFW_KEY_ESCAPE);
            Play.until(host, () -> {
                host.frame();
                return Play.libraryLine(page).startsWith("Saved");
            });
            assertEquals("Saved Gate 15.mmbp from the clipboard to your library.", Play.libraryLine(page));
            // Header equality shows the name, size and hash came back unchanged through the text
            // form.
            assertEquals(gate.header(), BlueprintFiles.readHeader(file("Gate 15")));
            Files.delete(file("Gate 15"));
        }
    }
}
