/*
 * Builds FramedBlocks model data for previews from a camo payload, so that framed blocks render
 * with their captured camouflage. register binds the handler to the camo payload id for every
 * block implementing IFramedBlock. Captured previews pass the stored payload straight to
 * modelData. World previews first read the live block entity's payload and transform it with the
 * preview's transform, and they also carry a flower pot's flower. modelData then builds camo data
 * from "camo", or a nested pair of data sets for the two halves of a double block, and adds
 * collapse offsets where the block kind uses them.
 */
package lu.zendarix.matter_manipulator.client.integration.framedblocks;

import lu.zendarix.matter_manipulator.api.client.ClientIntegrationContext;
import lu.zendarix.matter_manipulator.api.client.ClientIntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.client.ClientPreviewIntegration;
import lu.zendarix.matter_manipulator.common.integration.framedblocks.FramedBlocksIntegration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

import xfacthd.framedblocks.api.block.IFramedBlock;
import xfacthd.framedblocks.api.block.blockentity.FramedBlockEntity;
import xfacthd.framedblocks.api.block.blockentity.IFramedDoubleBlockEntity;
import xfacthd.framedblocks.api.camo.CamoContainerHelper;
import xfacthd.framedblocks.api.camo.CamoContent;
import xfacthd.framedblocks.api.model.data.FramedBlockData;
import xfacthd.framedblocks.api.type.IBlockType;
import xfacthd.framedblocks.common.block.cube.FramedCollapsibleBlock;
import xfacthd.framedblocks.common.block.cube.FramedCollapsibleCopycatBlock;
import xfacthd.framedblocks.common.block.slab.FramedAdjustableDoubleBlock;
import xfacthd.framedblocks.common.blockentity.doubled.slab.FramedAdjustableDoubleBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedCollapsibleBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedCollapsibleCopycatBlockEntity;
import xfacthd.framedblocks.common.blockentity.special.FramedFlowerPotBlockEntity;
import xfacthd.framedblocks.common.data.BlockType;

public final class FramedBlocksClientIntegration {
    private FramedBlocksClientIntegration() {
    }

    public static void register(ClientIntegrationRegistrar registrar) {
        registrar.preview(FramedBlocksIntegration.CAMO_ID, new CamoPreview(), state -> state.getBlock() instanceof IFramedBlock);
    }

    private static final class CamoPreview implements ClientPreviewIntegration {
        @Override
        public net.neoforged.neoforge.client.model.data.ModelData create(ClientIntegrationContext.CapturedPreview context) {
            return modelData(context.state(), context.payload(FramedBlocksIntegration.CAMO_ID), null);
        }

        @Override
        public net.neoforged.neoforge.client.model.data.ModelData fromWorld(ClientIntegrationContext.WorldPreview context) {
            // Only framed block entities have a camo payload to read; any other source gives empty
            // data.
            if (context.sourceBlockEntity() instanceof FramedBlockEntity framed) {
                // The tag is transformed against the source state, so orientation-dependent values
                // in it match the transformed preview state.
                CompoundTag payload = FramedBlocksIntegration.transformTag(
                        context.sourceState(), FramedBlocksIntegration.payloadOf(framed), context.transform());
                // flower stays null unless the source is a flower pot that holds a flower;
                // modelData adds the flower property only when it is non-null.
                Block flower = framed instanceof FramedFlowerPotBlockEntity pot && pot.hasFlowerBlock() ? pot.getFlowerBlock() : null;
                return modelData(context.previewState(), payload, flower);
            }
            return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
        }
    }

    /**
     * Resolves FramedBlocks client-model data from a camo payload.
     */
    private static net.neoforged.neoforge.client.model.data.ModelData modelData(
            BlockState state, CompoundTag payload, @Nullable Block flower) {
        // Non-framed states fall through to empty data. A missing "reinforced" key reads as false,
        // and the one flag is applied to both halves of a double block.
        if (state.getBlock() instanceof IFramedBlock framedBlock) {
            boolean reinforced = payload.getBoolean("reinforced");
            // The first camo goes on the top-level data, and for double blocks it is also placed
            // in the left half.
            FramedBlockData first = framedData(payload, "camo", reinforced, false);
            ModelData.Builder builder = ModelData.builder().with(FramedBlockData.PROPERTY, first);
            Block block = state.getBlock();
            // Double blocks keep the first camo at top level and add per-half data under DATA_ONE
            // and DATA_TWO. The second half reads "camo_two" with altModel set to true.
            if (framedBlock.getBlockType().isDoubleBlock()) {
                ModelData.Builder left = ModelData.builder().with(FramedBlockData.PROPERTY, first);
                ModelData.Builder right = ModelData.builder()
                        .with(FramedBlockData.PROPERTY, framedData(payload, "camo_two", reinforced, true));

                // Adjustable double blocks derive both halves' offsets from the payload's first height.
                if (block instanceof FramedAdjustableDoubleBlock && payload.contains("first_height")) {
                    // Without "first_height", neither half gets offsets. The last argument of each
                    // packing call selects the second half: false for left, true for right.
                    int height = payload.getInt("first_height");
                    IBlockType type = framedBlock.getBlockType();
                    // The two copycat adjustable types use the copycat OFFSETS key and packing,
                    // and every other adjustable double block uses the standard ones.
                    if (type == BlockType.FRAMED_ADJ_DOUBLE_COPYCAT_SLAB || type == BlockType.FRAMED_ADJ_DOUBLE_COPYCAT_PANEL) {
                        left.with(FramedCollapsibleCopycatBlockEntity.OFFSETS, FramedAdjustableDoubleBlockEntity.getPackedOffsetsCopycat(state, height, false));
                        right.with(FramedCollapsibleCopycatBlockEntity.OFFSETS, FramedAdjustableDoubleBlockEntity.getPackedOffsetsCopycat(state, height, true));
                    } else {
                        left.with(FramedCollapsibleBlockEntity.OFFSETS, FramedAdjustableDoubleBlockEntity.getPackedOffsetsStandard(state, height, false));
                        right.with(FramedCollapsibleBlockEntity.OFFSETS, FramedAdjustableDoubleBlockEntity.getPackedOffsetsStandard(state, height, true));
                    }
                }

                builder.with(IFramedDoubleBlockEntity.DATA_ONE, left.build())
                        .with(IFramedDoubleBlockEntity.DATA_TWO, right.build());
            } else if (block instanceof FramedCollapsibleBlock && payload.contains("offsets")) {
                builder.with(FramedCollapsibleBlockEntity.OFFSETS, payload.getInt("offsets"));
            } else if (block instanceof FramedCollapsibleCopycatBlock
                    && payload.contains("offsets")) {
                // The copycat variant stores the same payload int under its own property key.
                builder.with(FramedCollapsibleCopycatBlockEntity.OFFSETS, payload.getInt("offsets"));
            }

            if (flower != null) {
                builder.with(FramedFlowerPotBlockEntity.FLOWER_BLOCK, flower);
            }
            return builder.build();
        }
        return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
    }

    private static FramedBlockData framedData(
            CompoundTag payload, String key, boolean reinforced, boolean altModel) {
        // Reads the camo container stored under key and keeps only its content. altModel marks the
        // second half of a double block, and reinforced comes from the payload's shared flag.
        CamoContent<?> content = CamoContainerHelper.readFromDisk(payload.getCompound(key)).getContent();
        return new FramedBlockData(content, FramedBlockData.NO_CULLED_FACES, altModel, reinforced);
    }

}
