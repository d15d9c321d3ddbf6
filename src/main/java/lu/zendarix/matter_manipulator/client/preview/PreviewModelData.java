/*
 * Chooses how preview blocks get model data and static renders according to the kind of
 * PreviewVisual. Captured visuals use their captured state and the cable directions from their
 * line mask, source visuals read data from the world at their source position, and exchange
 * visuals first read the world at their own position and fall back to their captured target.
 * resolve turns runtime and linkage failures from the integrations into empty model data and warns
 * once per block id. renderStatic sends the same per-visual choices to the dispatcher's static
 * rendering path without that fallback.
 */
package lu.zendarix.matter_manipulator.client.preview;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.api.client.PreviewDetail;
import lu.zendarix.matter_manipulator.api.client.PreviewModels;
import lu.zendarix.matter_manipulator.client.integration.ClientIntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.build.CableRoute;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/// Derives model data for preview visuals through the client integrations.
public final class PreviewModelData {
    /**
     * Block ids already warned about; add returns false for repeats, so each id warns only once.
     */
    private static final Set<ResourceLocation> FAILED_MODEL_DATA = new HashSet<>();

    private PreviewModelData() {}

    static ModelData resolve(Level level, PreviewVisual visual, BlockPos local, BlockState state, PreviewDetail detail) {
        try {
            if (visual instanceof PreviewVisual.Captured captured) {
                return ClientIntegrationDispatcher.create(level, local, state, captured.captured(),
                        CableRoute.directions(captured.lineMask()), detail);
            }
            if (visual instanceof PreviewVisual.FromSource fromSource) {
                return fromSource(level, fromSource, local, state, detail);
            }
            if (visual instanceof PreviewVisual.Exchange exchange) {
                return exchange(level, exchange, local, state, detail);
            }
            // Visuals of any other kind get no model data.
            return ModelData.EMPTY;
        } catch (RuntimeException | LinkageError e) {
            return failed(state, e);
        }
    }

    /// Renders the static model through the integration dispatcher, passing the visual's
    /// source position or captured state.
    static ClientIntegrationDispatcher.StaticRender renderStatic(Level level, BlockAndTintGetter view,
                                                                 PreviewVisual visual,
                                                                 BlockPos local, BlockState state,
                                                                 PreviewDetail detail, PoseStack pose,
                                                                 Function<RenderType, VertexConsumer> buffers) {
        if (visual instanceof PreviewVisual.FromSource fromSource) {
            // Source visuals pass their source position and transform, but no captured state or
            // cable directions.
            return ClientIntegrationDispatcher.renderStatic(level, view, local, state, null, fromSource.sourcePos(),
                    fromSource.transform(), Set.of(), detail, pose, buffers);
        }
        if (visual instanceof PreviewVisual.Captured captured) {
            // Captured visuals carry their own state, so they use the identity transform and the
            // directions decoded from the line mask.
            return ClientIntegrationDispatcher.renderStatic(level, view, local, state, captured.captured(), null,
                    ToolTransform.IDENTITY, CableRoute.directions(captured.lineMask()), detail, pose, buffers);
        }
        // Exchange visuals pass their target; any other visual passes no captured state.
        CapturedBlock capturedTarget = visual instanceof PreviewVisual.Exchange exchange ? exchange.target() : null;
        return ClientIntegrationDispatcher.renderStatic(level, view, local, state, capturedTarget, null,
                ToolTransform.IDENTITY, Set.of(), detail, pose, buffers);
    }

    private static ModelData fromSource(Level level, PreviewVisual.FromSource source,
                                        BlockPos local, BlockState state, PreviewDetail detail) {
        var data = ClientIntegrationDispatcher.fromWorld(level, source.sourcePos(), source.sourceState(),
                local, state, source.transform(), detail);
        // Integration data with properties wins; below full detail even empty data is returned as
        // is, so the generic lookup at the source runs only at full detail.
        if (hasProperties(data) || detail != PreviewDetail.FULL) return data;
        // Falls back to the block's own model data, queried with the source position and state.
        return PreviewModels.blockModelData(level, source.sourcePos(), source.sourceState(), ModelData.EMPTY);
    }

    private static ModelData exchange(Level level, PreviewVisual.Exchange exchange,
                                      BlockPos local, BlockState state, PreviewDetail detail) {
        var inherited = ClientIntegrationDispatcher.fromWorld(level, exchange.pos(), exchange.sourceState(),
                local, state, ToolTransform.IDENTITY, detail);
        // World data wins only when it has properties; otherwise the captured target is built with
        // no cable directions.
        if (hasProperties(inherited)) return inherited;
        return ClientIntegrationDispatcher.create(level, local, state, exchange.target(), Set.of(), detail);
    }

    /// Whether the model data is present and carries any properties.
    public static boolean hasProperties(ModelData data) {
        // Null counts as having no properties, so callers need no separate null check.
        return data != null && !data.getProperties().isEmpty();
    }

    private static ModelData failed(BlockState state, Throwable throwable) {
        var key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Every failure still returns empty data; only the warning is limited to once per block
        // id.
        if (FAILED_MODEL_DATA.add(key)) {
            MatterManipulator.LOGGER.warn("Falling back to basic preview data for {}", key, throwable);
        }
        return ModelData.EMPTY;
    }
}
