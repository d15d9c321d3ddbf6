/*
 * Builds a two-high column of dynamic timber frames, both textured with oak planks. The column is
 * copied in creative by marking both frames from the south, then pasted on top of a stone block
 * three blocks east. Once the upper frame is placed, the lower one reports offset 1, so equal
 * offsets show the copy is joined like the source. Each copied frame must also have a cached
 * offset equal to its offset and the same material texture data as the source.
 */
package lu.zendarix.matter_manipulator.common.integration.domumornamentum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import com.ldtteam.domumornamentum.block.ModBlocks;
import com.ldtteam.domumornamentum.client.model.data.MaterialTextureData;
import com.ldtteam.domumornamentum.client.model.properties.ModProperties;
import com.ldtteam.domumornamentum.entity.block.DynamicTimberFrameBlockEntity;

import host.Host;

import lu.zendarix.matter_manipulator.common.integration.Play;
import lu.zendarix.matter_manipulator.common.localization.MMKey;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class TimberFrameCopyTest {
    /**
     * All of this test's blocks sit at this x and a few blocks east of it.
     */
    private static final int X = 6700;

    /** A two-frame timber column copied with the tool is joined like its source, textures and model cache included. */
    @Test
    void copiedTimberColumnIsJoinedLikeItsSource() {
        try (Play play = new Play(true)) {
            Host host = play.host;
            BlockPos lower = new BlockPos(X, 64, 0);
            BlockPos ground = new BlockPos(X + 3, 63, 0);
            // One texture slot, "frame", mapped to oak planks; both source frames get it.
            MaterialTextureData oak = new MaterialTextureData(Map.of(ResourceLocation.fromNamespaceAndPath("domum_ornamentum", "frame"), Blocks.OAK_PLANKS));
            host.setBlock(ground, Blocks.STONE.defaultBlockState());
            host.setBlock(lower, ModBlocks.DYNAMIC_TIMBER_FRAME.get().defaultBlockState());
            frame(host, lower).updateTextureDataWith(oak);
            host.setBlock(lower.above(), ModBlocks.DYNAMIC_TIMBER_FRAME.get().defaultBlockState());
            frame(host, lower.above()).updateTextureDataWith(oak);
            // With the upper frame in place, the lower frame's offset is 1, which the copy must
            // reproduce.
            assertEquals(1, frame(host, lower).getOffset());

            play.press(MMKey.MODE_COPY);
            // Play.use stands 2.5 blocks off the south face, so both frames are marked from the
            // same side.
            play.use(lower, Direction.SOUTH, false);
            play.use(lower.above(), Direction.SOUTH, false);
            // The paste follows the aim: sneak-use on the top of the ground block starts it there.
            play.start(ground);

            // dy 0 and 1 pair each source frame with the copy one and two blocks above the ground
            // stone.
            for (int dy = 0; dy < 2; dy++) {
                DynamicTimberFrameBlockEntity source = frame(host, lower.above(dy));
                DynamicTimberFrameBlockEntity copy = frame(host, ground.above(1 + dy));
                // On a mismatch, every message the player received is shown as the failure text.
                assertEquals(source.getOffset(), copy.getOffset(), host.messages().toString());
                assertEquals(copy.getOffset(), copy.getCachedOffset());
                assertEquals(oak, copy.getModelData().get(ModProperties.MATERIAL_TEXTURE_PROPERTY));
            }
        }
    }

    private static DynamicTimberFrameBlockEntity frame(Host host, BlockPos pos) {
        return (DynamicTimberFrameBlockEntity) host.level().getBlockEntity(pos);
    }
}
