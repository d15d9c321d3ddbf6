package lu.zendarix.matter_manipulator.common.integration.domumornamentum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import com.ldtteam.domumornamentum.block.ModBlocks;
import com.ldtteam.domumornamentum.client.model.data.MaterialTextureData;
import com.ldtteam.domumornamentum.client.model.properties.ModProperties;
import com.ldtteam.domumornamentum.entity.block.DynamicTimberFrameBlockEntity;

import host.Host;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class TimberFrameCopyTest {
    private static final int X = 6700;

    /** J33: a two-frame timber column copied with the tool is joined like its source, textures and model cache included. */
    @Test
    void copiedTimberColumnIsJoinedLikeItsSource() {
        Host host = TestGame.host();
        ItemStack held = host.player().getMainHandItem().copy();
        Vec3 standing = host.player().position();
        float yRot = host.player().getYRot();
        float xRot = host.player().getXRot();
        boolean creative = host.player().getAbilities().instabuild;

        BlockPos lower = new BlockPos(X, 64, 0);
        BlockPos ground = new BlockPos(X + 3, 63, 0);
        MaterialTextureData oak = new MaterialTextureData(Map.of(ResourceLocation.fromNamespaceAndPath("domum_ornamentum", "frame"), Blocks.OAK_PLANKS));
        host.setBlock(ground, Blocks.STONE.defaultBlockState());
        host.setBlock(lower, ModBlocks.DYNAMIC_TIMBER_FRAME.get().defaultBlockState());
        frame(host, lower).updateTextureDataWith(oak);
        host.setBlock(lower.above(), ModBlocks.DYNAMIC_TIMBER_FRAME.get().defaultBlockState());
        frame(host, lower.above()).updateTextureDataWith(oak);
        assertEquals(1, frame(host, lower).getOffset());

        try {
            host.creative(true);
            host.hold(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MKIII.get()));
            host.press(host.keyMappings().stream().filter(key -> key.getName().equals(MMKey.MODE_COPY.getTranslationKey())).findFirst().orElseThrow());
            host.tick();
            host.moveTo(new Vec3(X + 2.5, 64, 3.5), 0, 0);
            host.lookAt(lower, Direction.SOUTH);
            host.use();
            host.lookAt(lower.above(), Direction.SOUTH);
            host.use();
            host.tick();

            // The paste follows the aim: sneak-use on the top of the ground block starts it there.
            host.sneak(true);
            host.lookAt(ground, Direction.UP);
            host.use();
            host.sneak(false);
            host.ticks(20);

            for (int dy = 0; dy < 2; dy++) {
                DynamicTimberFrameBlockEntity source = frame(host, lower.above(dy));
                DynamicTimberFrameBlockEntity copy = frame(host, ground.above(1 + dy));
                assertEquals(source.getOffset(), copy.getOffset(), host.messages().toString());
                assertEquals(copy.getOffset(), copy.getCachedOffset());
                assertEquals(oak, copy.getModelData().get(ModProperties.MATERIAL_TEXTURE_PROPERTY));
            }
        } finally {
            host.sneak(false);
            host.hold(InteractionHand.MAIN_HAND, held);
            host.creative(creative);
            host.moveTo(standing, yRot, xRot);
        }
    }

    private static DynamicTimberFrameBlockEntity frame(Host host, BlockPos pos) {
        return (DynamicTimberFrameBlockEntity) host.level().getBlockEntity(pos);
    }
}
