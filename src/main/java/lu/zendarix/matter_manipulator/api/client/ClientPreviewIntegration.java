/*
 * Offers optional client preview hooks, each with a default: empty model data for captured and
 * world previews, no static mesh, and no preview icon. An implementation overrides only the hooks
 * it supports.
 */
package lu.zendarix.matter_manipulator.api.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import lu.zendarix.matter_manipulator.api.BlockSnapshot;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Optional client-only preview services. */
public interface ClientPreviewIntegration {
    default ModelData create(
            ClientIntegrationContext.CapturedPreview context) {
        // ModelData.EMPTY means the preview gets no extra model data from this integration.
        return ModelData.EMPTY;
    }

    default ModelData fromWorld(
            ClientIntegrationContext.WorldPreview context) {
        return ModelData.EMPTY;
    }

    /** Return {@code true} only after the integration has written the complete static mesh. */
    default boolean renderStatic(
            ClientIntegrationContext.StaticPreview context,
            PoseStack pose,
            VertexConsumer out,
            RenderType layer) {
        return false;
    }

    default ItemStack previewIcon(BlockSnapshot captured) {
        return ItemStack.EMPTY;
    }
}
