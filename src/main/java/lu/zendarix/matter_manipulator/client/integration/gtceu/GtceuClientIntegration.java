/*
 * Produces model data for GregTech CEu pipe previews; register binds the handler to the pipe
 * payload id for any PipeBlock state. Both preview paths compute a connection mask and a
 * blocked-connection mask, with one bit per Direction ordinal. Captured previews take these from
 * the payload, overridden by the line directions, and world previews take them from the live
 * source pipe, remapped by the preview transform. At full detail, world previews and captured
 * pipes that are painted or carry covers get a fresh block entity inside a single-block preview
 * level. Every other case reuses a block entity cached in SIMPLE_PIPES, held in a one-block
 * DetachedPipeLevel at the origin.
 */
package lu.zendarix.matter_manipulator.client.integration.gtceu;

import com.gregtechceu.gtceu.api.block.PipeBlock;
import com.gregtechceu.gtceu.api.blockentity.PipeBlockEntity;

import java.util.HashMap;
import java.util.Map;

import lu.zendarix.matter_manipulator.api.BlockSnapshot;
import lu.zendarix.matter_manipulator.api.client.ClientIntegrationContext;
import lu.zendarix.matter_manipulator.api.client.ClientIntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.client.ClientPreviewIntegration;
import lu.zendarix.matter_manipulator.api.client.PreviewDetail;
import lu.zendarix.matter_manipulator.api.client.PreviewModels;
import lu.zendarix.matter_manipulator.client.preview.PreviewDebugStats;
import lu.zendarix.matter_manipulator.common.integration.gtceu.GtceuIntegration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

public final class GtceuClientIntegration {
    private static final String PIPE_CONNECTIONS = "pipe_connections";

    private static final String PIPE_BLOCKED_CONNECTIONS = "pipe_blocked_connections";
    private static final String PAINTING_COLOR = "painting_color";
    /**
     * Keyed by preview state and masks, so each distinct pipe shape builds its block entity once,
     * and later lookups reuse it for model data.
     */
    private static final Map<SimplePipe, DetachedPipeLevel> SIMPLE_PIPES = new HashMap<>();

    private GtceuClientIntegration() {
    }

    public static void register(ClientIntegrationRegistrar registrar) {
        registrar.preview(
                GtceuIntegration.PIPE_ID,
                new PipePreviewIntegration(),
                state -> state.getBlock() instanceof PipeBlock);
    }

    private static final class PipePreviewIntegration implements ClientPreviewIntegration {
        @Override
        public net.neoforged.neoforge.client.model.data.ModelData create(
                ClientIntegrationContext.CapturedPreview context) {
            if (!(context.state().getBlock() instanceof PipeBlock<?, ?, ?> pipeBlock)) {
                return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
            }

            // Merges the paint payload's colour into the pipe tag, so that one tag feeds both the
            // masks and the painting check.
            CompoundTag tag = payload(context.captured());
            // Line directions, when there are any, override the stored connections.
            PipeMasks masks = routeMasks(tag, context.lineDirections());
            // Cached pipes key only on state and masks and never get a colour, so painted or
            // covered pipes need their own block entity to render correctly.
            if (context.detail() == PreviewDetail.FULL
                    && !simpleSyntheticPipe(context.captured(), tag)) {
                PreviewDebugStats.fakeBlockEntityCreated();
                PipeBlockEntity<?, ?> pipe = pipeBlock.newBlockEntity(context.pos(), context.state());
                if (pipe == null) {
                    return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
                }
                // The fresh entity is attached to the real level and then wrapped in a preview
                // level that places it at context.pos.
                pipe.setLevel(context.level());
                pipe.setConnections(masks.connections());
                pipe.setBlockedConnections(masks.blockedConnections());
                // The colour is set only when the payload has one; otherwise the new entity keeps
                // its default.
                if (tag.contains(PAINTING_COLOR)) {
                    pipe.setPaintingColor(tag.getInt(PAINTING_COLOR));
                }
                PreviewModels.SingleBlockPreviewLevel previewLevel = new PreviewModels.SingleBlockPreviewLevel(
                        context.level(), context.pos(), context.state(), pipe);
                return pipeModelData(previewLevel, context.pos(), context.state(),
                        net.neoforged.neoforge.client.model.data.ModelData.builder()
                                .with(PreviewModels.RENDER_LEVEL, previewLevel).build());
            }

            return simplePipeModelData(pipeBlock, context.state(), masks);
        }

        @Override
        public net.neoforged.neoforge.client.model.data.ModelData fromWorld(
                ClientIntegrationContext.WorldPreview context) {
            // Both checks must pass: the preview state must be a pipe, and the source position
            // must still hold a pipe block entity.
            if (!(context.previewState().getBlock() instanceof PipeBlock<?, ?, ?> pipeBlock)
                    || !(context.level().getBlockEntity(context.sourcePos()) instanceof PipeBlockEntity<?, ?> sourcePipe)) {
                return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
            }
            // Below full detail, the masks are remapped by the transform and served from the
            // cache, so the source pipe's painting colour is not carried over.
            if (context.detail() != PreviewDetail.FULL) {
                return simplePipeModelData(
                        pipeBlock,
                        context.previewState(),
                        new PipeMasks(
                                transformDirectionMask(sourcePipe.getConnections(), context.transform()),
                                transformDirectionMask(sourcePipe.getBlockedConnections(), context.transform())));
            }

            PreviewDebugStats.fakeBlockEntityCreated();
            PipeBlockEntity<?, ?> previewPipe = pipeBlock.newBlockEntity(
                    context.previewPos(), context.previewState());
            if (previewPipe == null) {
                return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
            }
            previewPipe.setLevel(context.level());
            previewPipe.setConnections(transformDirectionMask(sourcePipe.getConnections(), context.transform()));
            previewPipe.setBlockedConnections(
                    transformDirectionMask(sourcePipe.getBlockedConnections(), context.transform()));
            // The colour is copied unchanged because it does not depend on direction.
            previewPipe.setPaintingColor(sourcePipe.getPaintingColor());
            PreviewModels.SingleBlockPreviewLevel previewLevel = new PreviewModels.SingleBlockPreviewLevel(
                    context.level(), context.previewPos(), context.previewState(), previewPipe);
            return pipeModelData(previewLevel, context.previewPos(), context.previewState(),
                    net.neoforged.neoforge.client.model.data.ModelData.builder()
                            .with(PreviewModels.RENDER_LEVEL, previewLevel).build());
        }
    }

    /**
     * A null snapshot gives an empty tag; its missing keys read as 0, so routeMasks starts from no
     * connections and no blocked ones.
     */
    static CompoundTag payload(BlockSnapshot captured) {
        if (captured == null) {
            return new CompoundTag();
        }
        CompoundTag pipe = captured.payload(GtceuIntegration.PIPE_ID);
        CompoundTag paint = captured.payload(GtceuIntegration.PAINT_ID);
        if (paint.contains(PAINTING_COLOR)) {
            pipe.putInt(PAINTING_COLOR, paint.getInt(PAINTING_COLOR));
        }
        return pipe;
    }

    static net.neoforged.neoforge.client.model.data.ModelData simplePipeModelData(
            PipeBlock<?, ?, ?> block,
            BlockState state,
            PipeMasks masks) {
        // A null result means the block created no block entity, which gives empty data.
        DetachedPipeLevel level = detachedPipe(block, state, masks);
        if (level == null) {
            return net.neoforged.neoforge.client.model.data.ModelData.EMPTY;
        }
        PreviewDebugStats.gtceuModelDataBuilt();
        // The model data is read at BlockPos.ZERO because DetachedPipeLevel answers only for the
        // origin.
        return PreviewModels.blockModelData(
                level, BlockPos.ZERO, state, net.neoforged.neoforge.client.model.data.ModelData.EMPTY);
    }

    static DetachedPipeLevel detachedPipe(PipeBlock<?, ?, ?> block, BlockState state, PipeMasks masks) {
        // computeIfAbsent stores nothing when the function returns null, so a failed creation is
        // retried on the next lookup. The masks are part of the key, so a straight pipe and a
        // junction of the same state are cached separately.
        return SIMPLE_PIPES.computeIfAbsent(new SimplePipe(state, masks), key -> {
            PipeBlockEntity<?, ?> pipe = block.newBlockEntity(BlockPos.ZERO, state);
            if (pipe == null) {
                return null;
            }
            // The counter runs only when an entity is built, which is once per cache entry.
            PreviewDebugStats.fakeBlockEntityCreated();
            pipe.setConnections(masks.connections());
            pipe.setBlockedConnections(masks.blockedConnections());
            return new DetachedPipeLevel(state, pipe);
        });
    }

    private static boolean simpleSyntheticPipe(BlockSnapshot captured, CompoundTag payload) {
        // A colour of -1 counts as unpainted, just as a missing key does, and any non-empty cover
        // payload counts as covered.
        boolean unpainted = !payload.contains(PAINTING_COLOR) || payload.getInt(PAINTING_COLOR) == -1;
        boolean hasCovers = captured != null && !captured.payload(GtceuIntegration.COVER_ID).isEmpty();
        return unpainted && !hasCovers;
    }

    /**
     * Stored masks come back unchanged when there are no directions. Otherwise the stored
     * connections are dropped, and each route direction is connected and unblocked. For example,
     * UP and NORTH (ordinals 1 and 2) give connections 6, and a stored blocked mask of 7 becomes
     * 1.
     */
    static PipeMasks routeMasks(CompoundTag tag, Iterable<Direction> directions) {
        int connections = tag.getInt(PIPE_CONNECTIONS);
        int blockedConnections = tag.getInt(PIPE_BLOCKED_CONNECTIONS);
        boolean hasRoute = directions.iterator().hasNext();
        if (hasRoute) {
            connections = 0;
        }
        for (Direction direction : directions) {
            int mask = 1 << direction.ordinal();
            connections |= mask;
            blockedConnections &= ~mask;
        }
        return new PipeMasks(connections, blockedConnections);
    }

    private static net.neoforged.neoforge.client.model.data.ModelData pipeModelData(
            BlockAndTintGetter level,
            BlockPos pos,
            BlockState state,
            net.neoforged.neoforge.client.model.data.ModelData baseData) {
        PreviewDebugStats.gtceuModelDataBuilt();
        net.neoforged.neoforge.client.model.data.ModelData modelData = PreviewModels.blockModelData(level, pos, state, baseData);
        // Model data that already names a render level is kept as it is. Otherwise the lookup
        // level is added, so that later rendering sees the same level.
        if (modelData.has(PreviewModels.RENDER_LEVEL)) {
            return modelData;
        }
        return modelData.derive().with(PreviewModels.RENDER_LEVEL, level).build();
    }

    /**
     * Remaps the mask one bit at a time through the transform. For example, mask 4 (NORTH) under a
     * transform that sends NORTH to EAST gives 1 << 5 = 32. Two source bits that land on the same
     * direction merge into one bit.
     */
    private static int transformDirectionMask(int mask, lu.zendarix.matter_manipulator.api.DirectionTransform transform) {
        int transformed = 0;
        for (Direction direction : Direction.values()) {
            if ((mask & (1 << direction.ordinal())) != 0) {
                transformed |= 1 << transform.transform(direction).ordinal();
            }
        }
        return transformed;
    }

    /**
     * Both masks hold one bit per Direction ordinal, from DOWN at bit 0 to EAST at bit 5.
     */
    record PipeMasks(int connections, int blockedConnections) {
    }

    /**
     * Record equality on state and masks is what makes this type work as the SIMPLE_PIPES key.
     */
    private record SimplePipe(BlockState state, PipeMasks masks) {
    }

    /**
     * A minimal one-block level: the origin holds the given state and block entity, and every
     * other position reads as air with no block entity. Shade is always 1, tint is -1, and the
     * height range is zero.
     */
    record DetachedPipeLevel(BlockState state, BlockEntity blockEntity) implements BlockAndTintGetter {
        @Override
        public float getShade(Direction direction, boolean shade) {
            return 1.0f;
        }

        @Override
        public LevelLightEngine getLightEngine() {
            // Any model code that asks this level for light gets an exception, so the pipe model
            // lookup must not query lighting.
            throw new UnsupportedOperationException("Pipe model lookup level has no lighting");
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver colorResolver) {
            return -1;
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return BlockPos.ZERO.equals(pos) ? blockEntity : null;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return BlockPos.ZERO.equals(pos) ? state : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override
        public int getHeight() {
            return 0;
        }

        @Override
        public int getMinBuildHeight() {
            return 0;
        }
    }
}
