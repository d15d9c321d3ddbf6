/*
 * Front door for optional client preview integrations. initialize builds one registry from two
 * sources: the built-in integrations of whichever supported mods are loaded, and the factories
 * queued through ClientIntegrationRegistration. The static query methods then forward to that
 * registry. initialize must run before any query, because get throws IllegalStateException while
 * the registry is unset. The registry reference is set at most once and published through a
 * volatile field, so a query on another thread reads either null or the finished registry.
 */
package lu.zendarix.matter_manipulator.client.integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import lu.zendarix.matter_manipulator.api.DirectionTransform;
import lu.zendarix.matter_manipulator.api.client.ClientIntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.client.PreviewDetail;
import lu.zendarix.matter_manipulator.client.integration.ae2.Ae2ClientIntegration;
import lu.zendarix.matter_manipulator.client.integration.domumornamentum.DomumOrnamentumClientIntegration;
import lu.zendarix.matter_manipulator.client.integration.fluxnetworks.FluxNetworksClientIntegration;
import lu.zendarix.matter_manipulator.client.integration.framedblocks.FramedBlocksClientIntegration;
import lu.zendarix.matter_manipulator.client.integration.gtceu.GtceuClientIntegration;
import lu.zendarix.matter_manipulator.client.integration.laserio.LaserIoClientIntegration;
import lu.zendarix.matter_manipulator.client.integration.littletiles.LittleTilesClientIntegration;
import lu.zendarix.matter_manipulator.client.integration.projectred.ProjectRedClientIntegration;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/** Dispatches preview queries to every matching optional client integration. */
public final class ClientIntegrationDispatcher {
    /**
     * Outcome of renderStatic. NONE means no integration matches the state, or none reported
     * drawing anything. DRAWN means at least one integration's render call returned true for some
     * layer. FAILED means an integration threw; the integrations after it are not tried.
     */
    public enum StaticRender {NONE, DRAWN, FAILED}

    /**
     * Null until initialize completes; volatile so a reader on another thread sees the fully built
     * registry, never a partially built one.
     */
    private static volatile ClientIntegrationRegistry registry;

    private ClientIntegrationDispatcher() {}

    /**
     * Synchronized, and returns at once when the registry already exists, so only the first
     * successful call builds it.
     */
    public static synchronized void initialize() {
        if (registry != null) return;
        // Closes registration first, so any later ClientIntegrationRegistration.register call
        // throws; close itself throws if it has already run.
        var registrations = ClientIntegrationRegistration.close();
        var builder = ClientIntegrationRegistry.builder();
        try {
            var mods = ModList.get();
            // Built-in integrations are added before external factories. The builder numbers
            // entries in the order they are added, so built-ins come first in every match list.
            if (mods.isLoaded("ae2"))
                Ae2ClientIntegration.register(builder);
            if (mods.isLoaded("gtceu"))
                GtceuClientIntegration.register(builder);
            if (mods.isLoaded("fluxnetworks"))
                FluxNetworksClientIntegration.register(builder);
            if (mods.isLoaded("framedblocks"))
                FramedBlocksClientIntegration.register(builder);
            if (mods.isLoaded("laserio"))
                LaserIoClientIntegration.register(builder);
            if (mods.isLoaded("cb_multipart"))
                ProjectRedClientIntegration.register(builder);
            if (mods.isLoaded("littletiles"))
                LittleTilesClientIntegration.register(builder);
            if (mods.isLoaded("domum_ornamentum"))
                DomumOrnamentumClientIntegration.register(builder);
            // External factories run in the order they were registered; a duplicate id or an empty
            // block list from one of them throws out of initialize.
            registrations.forEach(registration -> registration.accept(builder));
            registry = builder.build();
        } finally {
            // Freezing in finally means the builder rejects further preview calls even if an
            // integration or build threw; on success build has already frozen it.
            builder.freeze();
        }
    }

    public static ModelData create(
            Level level,
            BlockPos pos,
            BlockState state,
            CapturedBlock captured,
            Set<Direction> lineDirections,
            PreviewDetail detail
    ) {
        // Returns the merged model data of every integration matching the state, or
        // ModelData.EMPTY when none match.
        return get().create(level, pos, state, captured, lineDirections, detail);
    }

    public static ModelData fromWorld(
            Level level,
            BlockPos sourcePos,
            BlockState sourceState,
            BlockPos previewPos,
            BlockState previewState,
            ToolTransform transform,
            PreviewDetail detail
    ) {
        return get().fromWorld(level, sourcePos, sourceState, previewPos, previewState, transform, detail);
    }

    /**
     * Renders each matching integration into every chunk render layer; see StaticRender for what
     * the result means.
     */
    public static StaticRender renderStatic(
            Level level,
            BlockAndTintGetter view,
            BlockPos pos,
            BlockState state,
            @Nullable CapturedBlock captured,
            @Nullable BlockPos sourcePos,
            DirectionTransform transform,
            Set<Direction> lineDirections,
            PreviewDetail detail,
            PoseStack pose,
            Function<RenderType, VertexConsumer> buffers
    ) {
        return get().renderStatic(level, view, pos, state, captured, sourcePos, transform, lineDirections, detail, pose, buffers);
    }

    /**
     * Falls back to the block's own item stack when no integration supplies a non-empty icon, and
     * returns ItemStack.EMPTY when the captured state cannot be resolved.
     */
    public static ItemStack previewIcon(CapturedBlock captured) {
        return get().previewIcon(captured);
    }

    private static ClientIntegrationRegistry get() {
        var result = registry;
        // A query made before initialize fails here instead of silently previewing without
        // integrations.
        if (result == null) throw new IllegalStateException("Client integrations have not been initialized");
        return result;
    }
}
