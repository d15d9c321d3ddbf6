// Stand-in for Minecraft's BlockRenderDispatcher: every block state has the model manager's unit cube.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public class BlockRenderDispatcher {
    private final ModelManager modelManager;
    private final BlockColors blockColors;
    private final ModelBlockRenderer modelRenderer;

    public BlockRenderDispatcher(ModelManager modelManager, BlockColors blockColors) {
        this.modelManager = modelManager;
        this.blockColors = blockColors;
        this.modelRenderer = new ModelBlockRenderer(blockColors);
    }

    public BakedModel getBlockModel(BlockState state) {
        // Every state gets the missing-texture cube here, unlike Minecraft, which looks up the
        // state's own baked model.
        return modelManager.getMissingModel();
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    /** Draws a MODEL-shaped block on its own, in the entity version of each of its layers. */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay, ModelData modelData, @Nullable RenderType renderType) {
        // Other shapes draw nothing here, unlike Minecraft, which draws ENTITYBLOCK_ANIMATED
        // blocks through its block entity item renderer.
        if (state.getRenderShape() != RenderShape.MODEL) return;
        BakedModel model = getBlockModel(state);
        int color = blockColors.getColor(state, null, null, 0);
        float red = (color >> 16 & 0xFF) / 255.0F;
        float green = (color >> 8 & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        Iterable<RenderType> layers = renderType != null ? java.util.List.of(renderType)
                : model.getRenderTypes(state, RandomSource.create(42L), modelData);
        for (RenderType layer : layers) {
            modelRenderer.renderModel(poseStack.last(),
                    bufferSource.getBuffer(RenderTypeHelper.getEntityRenderType(layer, false)), state, model,
                    red, green, blue, packedLight, packedOverlay, modelData, layer);
        }
    }
}
