/*
 * Checks how the mod handles a two-block LittleTiles door. Copy mode must refuse the blocks and
 * place nothing. Move mode with a quarter turn about Y must empty the source and rebuild the
 * structure above the glass target, with its tiles, the child's offset and the door's own fields
 * all turned.
 */
package lu.zendarix.matter_manipulator.common.integration.littletiles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.Host;

import lu.zendarix.matter_manipulator.common.integration.Play;
import lu.zendarix.matter_manipulator.common.localization.MMKey;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import team.creative.creativecore.common.util.math.base.Axis;
import team.creative.creativecore.common.util.math.base.Facing;
import team.creative.littletiles.LittleTilesRegistry;
import team.creative.littletiles.common.block.entity.BETiles;
import team.creative.littletiles.common.block.little.tile.LittleTile;
import team.creative.littletiles.common.block.little.tile.collection.LittleCollection;
import team.creative.littletiles.common.block.little.tile.parent.StructureParentCollection;
import team.creative.littletiles.common.math.box.LittleBox;

/** LittleTiles blocks refuse a copy; a whole door structure moves turned, its own fields turned with it. */
class LittleTilesIntegrationTest {
    /**
     * x 6500 keeps this build apart from the other tests' areas at 4000, 6800 and 7000.
     */
    private static final BlockPos BASE = new BlockPos(6500, 64, 0);

    @Test
    void copiesAreRefusedAndAWholeStructureMovesWithItsFieldsTurned() {
        try (Play play = new Play(true)) {
            Host host = play.host;
            // A door over two blocks: the main block holds its data, the east block points back to it.
            host.setBlock(BASE, LittleTilesRegistry.BLOCK_TILES.get().defaultBlockState());
            host.setBlock(BASE.east(), LittleTilesRegistry.BLOCK_TILES.get().defaultBlockState());
            CompoundTag door = new CompoundTag();
            door.putString("id", "door");
            // The test expects this int triple to turn as a block offset: a clockwise quarter turn
            // maps (x, z) to (-z, x), so {1, 0, 0} becomes {0, 0, 1}.
            door.putIntArray("b", new int[]{1, 0, 0});
            // After the move, NORTH is expected to turn clockwise to EAST and axis X to turn to Z.
            door.putInt("facing", Facing.NORTH.ordinal());
            door.putInt("axis", Axis.X.ordinal());
            // This is a point in the block's 16-unit grid, which turns as (x, z) to (16 - z, x),
            // so {0, 0, 0} becomes {16, 0, 0}.
            door.putIntArray("center", new int[]{0, 0, 0});
            ((BETiles) host.level().getBlockEntity(BASE)).addStructure(StructureParentCollection.main(tiles(), door));
            ((BETiles) host.level().getBlockEntity(BASE.east())).addStructure(StructureParentCollection.child(tiles(), new BlockPos(-1, 0, 0)));
            // Glass four blocks south is the target, and both the copy and the move land on the
            // block above it, at offset (0, 1, 4).
            host.setBlock(BASE.offset(0, 0, 4), Blocks.GLASS.defaultBlockState());
            play.press(MMKey.MODE_COPY);
            play.mark(BASE, BASE.east());
            play.start(BASE.offset(0, 0, 4));
            assertTrue(host.messages().getLast().endsWith("2 x LittleTiles blocks can only be moved, not copied."));
            assertTrue(host.block(BASE.offset(0, 1, 4)).isAir());

            // The whole door moved a quarter turn about Y: the tiles, its block offsets and its own fields turn.
            play.hold();
            play.press(MMKey.MODE_MOVE);
            play.press(MMKey.ROTATE_Y);
            play.mark(BASE, BASE.east());
            play.start(BASE.offset(0, 0, 4));
            assertTrue(host.block(BASE).isAir() && host.block(BASE.east()).isAir());
            StructureParentCollection main = structure(host, BASE.offset(0, 1, 4));
            assertEquals(Facing.EAST.ordinal(), main.structureData().getInt("facing"));
            assertEquals(Axis.Z.ordinal(), main.structureData().getInt("axis"));
            assertArrayEquals(new int[]{16, 0, 0}, main.structureData().getIntArray("center"));
            assertArrayEquals(new int[]{0, 0, 1}, main.structureData().getIntArray("b"));
            // By the grid rule, the west half (x 0 to 8) turns into the north half (z 0 to 8).
            assertEquals(new LittleBox(0, 0, 0, 16, 16, 8), main.tiles().iterator().next().boxes().get(0));
            // The child now sits south of the main block, so its offset back to the main turns
            // from (-1, 0, 0) to (0, 0, -1).
            assertEquals(new BlockPos(0, 0, -1), structure(host, BASE.offset(0, 1, 5)).coord());
        }
    }

    /**
     * Returns the first structure held by the LittleTiles block entity at pos, cast to a parent
     * collection.
     */
    private static StructureParentCollection structure(Host host, BlockPos pos) {
        return (StructureParentCollection) ((BETiles) host.level().getBlockEntity(pos)).structures().iterator().next();
    }

    /** The west half of a block in stone. */
    private static LittleCollection tiles() {
        // A new collection is built on each call, so the main and child parents each own their
        // tiles.
        LittleCollection tiles = new LittleCollection();
        tiles.add(new LittleTile("minecraft:stone", LittleTile.DEFAULT_COLOR, List.of(new LittleBox(0, 0, 0, 8, 16, 16))));
        return tiles;
    }
}
