package lu.zendarix.matter_manipulator.client.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import host.Host;
import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The in-world preview of a cable route and of a geometry cuboid, with its placement status. */
class WorldPreviewTest {
    private static final BlockPos BASE = new BlockPos(9000, 64, 0);

    @Test
    void cableSearchSpansFramesAndGeometryGhostsFollowTheWorld() throws Exception {
        Host host = TestGame.host();
        for (int x = -2; x <= 10; x++) for (int z = -3; z <= 3; z++) host.setBlock(BASE.offset(x, -1, z), Blocks.STONE.defaultBlockState());
        // A wall between A and B: the route goes over it, which takes more than one batch of 16 steps.
        for (int y = 0; y <= 3; y++) for (int z = -3; z <= 3; z++) host.setBlock(BASE.offset(4, y, z), Blocks.STONE.defaultBlockState());
        host.setBlock(BASE.offset(0, 0, -2), Blocks.GLASS.defaultBlockState());
        host.setBlock(BASE.offset(0, 0, 2), Blocks.OAK_PLANKS.defaultBlockState());
        host.moveTo(new Vec3(8999.5, 64, 0.5), -90, 0);
        host.hold(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MKI.get()));
        press(host, MMKey.MODE_CABLE);
        pick(host, BASE.offset(0, 0, -2));
        mark(host, BASE.offset(0, -1, 0));
        host.moveTo(new Vec3(9007.5, 64, 0.5), -90, 0);
        mark(host, BASE.offset(8, -1, 0));
        int steps = MMConfig.CABLE_PATH_STEPS_PER_TICK.get();
        MMConfig.CABLE_PATH_STEPS_PER_TICK.set(16);
        try {
            for (int i = 0; i < 40; i++) {
                host.frame();
                host.tick();
            }
        } finally {
            MMConfig.CABLE_PATH_STEPS_PER_TICK.set(steps);
        }
        // The unchanged preview keeps its one search, which ends once with the route over the wall.
        List<String> found = host.clientMessages().stream().filter(line -> line.startsWith("Cable path found")).toList();
        assertEquals(1, found.size(), found.toString());
        assertTrue(found.get(0).contains(": 17 blocks"), found.get(0));

        // Geometry: the line A..B in planks shows 9 ghosts, one of them already in place (the wall).
        press(host, MMKey.MODE_GEOMETRY);
        host.moveTo(new Vec3(8999.5, 64, 0.5), -90, 0);
        pick(host, BASE.offset(0, 0, 2));
        int[] before = status(host);
        assertEquals(9, PreviewRenderer.guiPreview(host.minecraft(), host.clientPlayer().getMainHandItem()).blocks().stream()
                .filter(block -> block.state().is(Blocks.OAK_PLANKS)).count());
        assertEquals(8, before[PreviewPlacement.PLACE]);
        // A block set inside the preview changes its status once the client's clock moves on.
        host.setBlock(BASE.offset(2, 0, 0), Blocks.GLASS.defaultBlockState());
        int[] after = status(host);
        assertEquals(7, after[PreviewPlacement.PLACE]);
        assertEquals(before[PreviewPlacement.SKIP] + before[PreviewPlacement.REPLACE] + 1,
                after[PreviewPlacement.SKIP] + after[PreviewPlacement.REPLACE]);
        host.hold(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        host.tick();
    }

    private static void press(Host host, MMKey key) {
        host.press(TestGame.key(key));
        host.tick();
    }

    private static void pick(Host host, BlockPos pos) {
        host.lookAt(pos, Direction.UP);
        press(host, MMKey.PICK_BLOCK);
    }

    private static void mark(Host host, BlockPos floor) {
        host.lookAt(floor, Direction.UP);
        host.use();
        host.tick();
    }

    /** The preview's placement counts by status, after the settle delay and enough frames for a refresh. */
    private static int[] status(Host host) throws Exception {
        Thread.sleep(250);
        for (int i = 0; i < 12; i++) {
            host.frame();
            host.tick();
        }
        Field field = PreviewRenderer.class.getDeclaredField("WORLD_PREVIEW");
        field.setAccessible(true);
        PreviewPlacement placement = ((WorldPreviewCache) field.get(null)).placement();
        assertNotNull(placement);
        int[] counts = new int[PreviewPlacement.STATUSES];
        for (byte code = 0; code < counts.length; code++) counts[code] = placement.count(code);
        return counts;
    }
}
