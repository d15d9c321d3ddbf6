package lu.zendarix.matter_manipulator.client.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.Host;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.client.ClientEvents;
import lu.zendarix.matter_manipulator.client.Play;
import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintFiles;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintRef;
import lu.zendarix.matter_manipulator.common.item.BlueprintItem;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.registry.ModItems;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class BlueprintItemTest {
    /** A manipulator in blueprint mode that refers to this blueprint, as one kept from an earlier game. */
    private static ItemStack toolFor(Blueprint blueprint) {
        ItemStack tool = new ItemStack(ModItems.MKIII.get());
        ToolState state = ToolState.get(tool);
        state.setMode(ManipulatorMode.BLUEPRINT);
        state.setBlueprintRef(new BlueprintRef(blueprint.header().hash(), blueprint.header().name(), blueprint.header().size()));
        return tool;
    }

    private static Blueprint blueprint(String name, Block second) {
        return Blueprint.encode(name, new BlockPos(2, 1, 1), new CapturedBlock[]{
                CapturedBlock.simple(Blocks.STONE.defaultBlockState()), CapturedBlock.simple(second.defaultBlockState())});
    }

    /** Uses the item in the main hand in the air, then lets a few ticks carry the packets and the server's worker. */
    private static List<String> use(Host host) {
        int seen = host.messages().size();
        int seenClient = host.clientMessages().size();
        host.use();
        Play.until(host, () -> host.messages().size() > seen);
        Play.idle(host, 3);
        List<String> said = new ArrayList<>(host.messages().subList(seen, host.messages().size()));
        said.addAll(host.clientMessages().subList(seenClient, host.clientMessages().size()));
        return said;
    }

    @Test
    void blankItemIsWrittenOnceTheClientUploadsAndReadsBackIntoTheLibrary() throws Exception {
        Host host = TestGame.host();
        try (Play.Scene scene = Play.scene(host)) {
            Blueprint arch = blueprint("Arch 16", Blocks.GLASS);
            Path file = BlueprintLibrary.folder().resolve("Arch 16.mmbp");
            host.moveTo(new Vec3(3100.5, 64, 0.5), 0, -90);
            host.hold(InteractionHand.OFF_HAND, toolFor(arch));
            host.hold(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLUEPRINT.get()));
            // The server lacks the blueprint and asks the client, whose library lacks it too.
            Play.idle(host, 100); // past the request of any other test
            List<String> first = use(host);
            assertTrue(first.contains("The server is fetching this blueprint from your library; use the item again in a moment."), first.toString());
            assertTrue(first.contains("The server needs a blueprint that is not in your library (" + arch.header().hash().substring(0, 8) + ")."), first.toString());

            // The file is now in the library, but the server asks again only 100 ticks after its last request.
            BlueprintFiles.write(file, arch.fileStream());
            use(host);
            Play.idle(host, 80);
            assertEquals(List.of("The server is fetching this blueprint from your library; use the item again in a moment."), use(host));
            Play.idle(host, 10);
            Play.until(host, () -> use(host).contains("Wrote blueprint \"Arch 16\" to the item."));
            ItemStack written = host.player().getMainHandItem();
            assertEquals("Blueprint: Arch 16", written.getHoverName().getString());

            // Sneak-use reads it from the world's store back into the library, from which the file was removed.
            Files.delete(file);
            Play.idle(host, 20); // item uses are a second apart
            host.sneak(true);
            List<String> read = use(host);
            assertTrue(read.contains("Sending blueprint \"Arch 16\" to your library."), read.toString());
            Play.until(host, () -> {
                host.frame();
                return host.clientMessages().contains("Blueprint written to Arch 16.mmbp.");
            });
            assertEquals(arch.header(), BlueprintFiles.readHeader(file));
            Files.delete(file);
        }
    }

    @Test
    void theNoticeOfABlueprintMissingFromTheLibraryComesOnceUntilTheLibraryIsRefreshed() {
        Host host = TestGame.host();
        try (Play.Scene scene = Play.scene(host)) {
            Blueprint lost = blueprint("Lost 16", Blocks.OAK_STAIRS);
            String notice = "The server needs a blueprint that is not in your library (" + lost.header().hash().substring(0, 8) + ").";
            host.moveTo(new Vec3(3150.5, 64, 0.5), 0, -90);
            host.hold(InteractionHand.OFF_HAND, toolFor(lost));
            host.hold(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLUEPRINT.get()));
            Play.idle(host, 100);
            assertTrue(use(host).contains(notice));
            // The server asks again after 100 ticks, but the client doesn't say it again.
            Play.idle(host, 100);
            assertFalse(use(host).contains(notice));

            // The library page's refresh button forgets what was reported.
            host.press(ClientEvents.OPEN_MENU);
            host.tick();
            Play.click(host, "library");
            Play.click(host, "refresh");
            host.key(GLFW.GLFW_KEY_ESCAPE);
            Play.idle(host, 100);
            assertTrue(use(host).contains(notice));
        }
    }
}
