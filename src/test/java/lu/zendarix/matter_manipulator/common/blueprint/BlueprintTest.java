/*
 * Checks the blueprint format without a running game. It covers encoding a grid of captured cells
 * and decoding it back, and the limits decode enforces. It also covers renaming a stream, saving a
 * reference to a tag, and writing a file with a preview section through BlueprintFiles. A shared
 * 2x2x2 cell set includes repeated, stateful, data-carrying, modded, null and air cells.
 */
package lu.zendarix.matter_manipulator.common.blueprint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import lu.zendarix.matter_manipulator.common.state.BlockStateSpec;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlueprintTest {
    /**
     * Eight cells, so 8 is the smallest volume limit decode accepts for these blueprints.
     */
    private static final BlockPos SIZE = new BlockPos(2, 2, 2);

    /** Cells x fastest: stone twice, stairs, a chest with data, a modded block, then null and air. */
    private static CapturedBlock[] cells() {
        CompoundTag chest = new CompoundTag();
        chest.putString("CustomName", "loot");
        CapturedBlock stone = CapturedBlock.simple(Blocks.STONE.defaultBlockState());
        return new CapturedBlock[]{
                stone, stone,
                CapturedBlock.simple(Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST)),
                new CapturedBlock(BlockStateSpec.fromState(Blocks.CHEST.defaultBlockState()), chest, new CompoundTag()),
                new CapturedBlock(new BlockStateSpec(ResourceLocation.fromNamespaceAndPath("ae2", "cable_bus"), new CompoundTag()), null, null),
                null,
                CapturedBlock.simple(Blocks.AIR.defaultBlockState()),
                stone};
    }

    @Test
    void encodeDecodeRoundTripKeepsEveryCell() throws IOException {
        CapturedBlock[] dense = cells();
        Blueprint encoded = Blueprint.encode("House", SIZE, dense);
        // The limits are 1 << 20 bytes and a volume of 8, exactly SIZE's cell count.
        Blueprint decoded = Blueprint.decode(encoded.stream(), 1 << 20, 8);

        assertEquals("House", decoded.header().name());
        assertEquals(SIZE, decoded.header().size());
        assertEquals(encoded.header().hash(), decoded.header().hash());
        assertTrue(BlueprintRef.isHash(decoded.header().hash()));
        // Only the modded namespace is listed; the vanilla blocks add nothing.
        assertEquals(List.of("ae2"), decoded.header().mods());
        // One empty slot plus stone, stairs, chest and the modded block.
        assertEquals(5, decoded.palette().size());
        assertEquals(8, decoded.volume());
        for (int i = 0; i < dense.length; i++) {
            // Null and air both decode as empty cells, for which at() gives null. Every other cell
            // must save to the same tag it was encoded from.
            boolean empty = dense[i] == null || dense[i].state().isAir();
            assertEquals(empty, decoded.isEmpty(i), "cell " + i);
            if (empty) assertNull(decoded.at(i));
            else assertEquals(dense[i].save(), decoded.at(i).save(), "cell " + i);
        }
        assertEquals(Direction.EAST, decoded.at(2).state().resolve().getValue(StairBlock.FACING));
        // Decoding keeps the encoded bytes, so the decoded stream is identical to the input.
        assertArrayEquals(encoded.stream(), decoded.stream());
    }

    @Test
    void decodeRefusesDataOverEachLimit() {
        byte[] stream = Blueprint.encode("House", SIZE, cells()).stream();
        // A byte limit one below the stream's length is enough to refuse it.
        IOException bytes = assertThrows(IOException.class, () -> Blueprint.decode(stream, stream.length - 1, 8));
        assertTrue(bytes.getMessage().contains("bytes"), bytes.getMessage());
        // A volume limit of 7 against 8 cells fails, and the message names the 8.
        IOException volume = assertThrows(IOException.class, () -> Blueprint.decode(stream, 1 << 20, 7));
        assertTrue(volume.getMessage().contains("8 blocks"), volume.getMessage());
        // The four-argument decode takes a further limit; at 64 it refuses this stream with a
        // message saying what it needs.
        IOException quota = assertThrows(IOException.class, () -> Blueprint.decode(stream, 1 << 20, 8, 64));
        assertTrue(quota.getMessage().contains("needs"), quota.getMessage());
        // The array is altered in place, so this must come after the limit checks, which used the
        // intact bytes. Changing the last byte makes the hash check fail.
        stream[stream.length - 1] = 2;
        IOException damaged = assertThrows(IOException.class, () -> Blueprint.decode(stream, 1 << 20, 8));
        assertTrue(damaged.getMessage().contains("hash"), damaged.getMessage());
    }

    @Test
    void renamedKeepsTheHashAndTheCells() throws IOException {
        Blueprint original = Blueprint.encode("House", SIZE, cells());
        // renamed works on the raw stream; the hash survives the new name, so the name is outside
        // what it covers.
        Blueprint renamed = Blueprint.decode(Blueprint.renamed(original.stream(), "Cottage"), 1 << 20, 8);
        assertEquals("Cottage", renamed.header().name());
        assertEquals(original.header().hash(), renamed.header().hash());
        assertTrue(renamed.header().matches(original.header().hash(), SIZE));
        // Cell 3, the chest with its custom name, keeps its data.
        assertEquals(original.at(3).save(), renamed.at(3).save());
    }

    @Test
    void refSavesAndLoadsBackAndAnEmptyTagHasNone() {
        BlueprintRef ref = new BlueprintRef(Blueprint.encode("House", SIZE, cells()).header().hash(), "House", SIZE);
        assertEquals(Optional.of(ref), BlueprintRef.fromTag(ref.save()));
        // An empty tag yields Optional.empty rather than an exception.
        assertEquals(Optional.empty(), BlueprintRef.fromTag(new CompoundTag()));
        assertFalse(BlueprintRef.isHash("../../etc"));
    }

    @Test
    void zippedFileWithPreviewIsWrittenAndReadBack(@TempDir Path folder) throws IOException {
        Blueprint blueprint = Blueprint.encode("House", SIZE, cells());
        CompoundTag preview = new CompoundTag();
        preview.putInt("format", 2);
        byte[] section = Blueprint.previewSection(preview);
        byte[] file = blueprint.withPreview(section).fileStream();
        // withPreview appends the section to the stream, so the file length is the sum of the two.
        assertEquals(blueprint.stream().length + section.length, file.length);

        Path path = folder.resolve(BlueprintFiles.fileName("a/b: House?") + ".mmbp");
        BlueprintFiles.write(path, file);
        // fileName swaps '/', ':' and '?' for '_' and keeps the space.
        assertEquals("a_b_ House_.mmbp", path.getFileName().toString());
        assertEquals(blueprint.header(), BlueprintFiles.readHeader(path));
        byte[] read = BlueprintFiles.read(path, 1 << 20);
        assertArrayEquals(file, read);
        // The byte limit is the bare stream's length, yet the longer file decodes, so the preview
        // section does not count against it.
        Blueprint decoded = Blueprint.decode(read, blueprint.stream().length, 8);
        assertArrayEquals(file, decoded.fileStream());
        // withPreview(null) drops the section, leaving just the stream.
        assertArrayEquals(blueprint.stream(), decoded.withPreview(null).fileStream());
        // read refuses a file one byte over its limit with TooLargeException.
        assertThrows(BlueprintFiles.TooLargeException.class, () -> BlueprintFiles.read(path, file.length - 1));
    }
}
