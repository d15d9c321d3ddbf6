/*
 * Supplies client model data so that preview renders of Domum Ornamentum blocks show their
 * captured materials. register binds a preview handler to the materials payload id, for the states
 * that DomumOrnamentumIntegration.textured accepts. For captured previews, the handler puts the
 * payload's material map straight into the model data, except on dynamic timber frames. A timber
 * frame gets the model data of a detached block entity, and only at full detail. For world
 * previews, the handler copies the model data of the live source block entity.
 */
package lu.zendarix.matter_manipulator.client.integration.domumornamentum;

import com.ldtteam.domumornamentum.block.decorative.DynamicTimberFrameBlock;
import com.ldtteam.domumornamentum.client.model.properties.ModProperties;
import com.ldtteam.domumornamentum.entity.block.IMateriallyTexturedBlockEntity;

import lu.zendarix.matter_manipulator.api.client.ClientIntegrationContext;
import lu.zendarix.matter_manipulator.api.client.ClientIntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.client.ClientPreviewIntegration;
import lu.zendarix.matter_manipulator.common.integration.domumornamentum.DomumOrnamentumIntegration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class DomumOrnamentumClientIntegration {
    private DomumOrnamentumClientIntegration() {
    }

    public static void register(ClientIntegrationRegistrar registrar) {
        registrar.preview(
                DomumOrnamentumIntegration.MATERIALS_ID,
                new MaterialsPreview(),
                DomumOrnamentumIntegration::textured);
    }

    private static final class MaterialsPreview implements ClientPreviewIntegration {
        @Override
        public net.neoforged.neoforge.client.model.data.ModelData create(ClientIntegrationContext.CapturedPreview context) {
            CompoundTag payload = context.payload(DomumOrnamentumIntegration.MATERIALS_ID);
            // An empty payload means no materials were captured, so the model renders with no
            // material textures.
            if (payload.isEmpty()) {
                return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
            }
            // Blocks other than timber frames need only the material map, so no block entity is
            // built for them at any detail level.
            if (!(context.state().getBlock() instanceof DynamicTimberFrameBlock)) {
                return net.neoforged.neoforge.client.model.data.ModelData.builder()
                        .with(ModProperties.MATERIAL_TEXTURE_PROPERTY, DomumOrnamentumIntegration.materials(payload))
                        .build();
            }
            // Timber frames below full detail get empty data, which keeps block-entity
            // construction to full-detail previews.
            if (context.detail() != lu.zendarix.matter_manipulator.api.client.PreviewDetail.FULL) {
                return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
            }

            BlockEntity frame = DomumOrnamentumIntegration.detached(context.state(), payload);
            // detached can yield null, which falls back to empty data rather than failing the
            // preview.
            return frame == null ? net.neoforged.neoforge.client.model.data.ModelData.EMPTY : frame.getModelData();
        }

        @Override
        public net.neoforged.neoforge.client.model.data.ModelData fromWorld(
                ClientIntegrationContext.WorldPreview context) {
            var blockEntity = context.sourceBlockEntity();
            // Only materially textured block entities carry model data worth copying; any other
            // source entity, or none, gives empty data.
            return blockEntity instanceof IMateriallyTexturedBlockEntity
                    ? blockEntity.getModelData()
                    : net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
        }
    }
}
