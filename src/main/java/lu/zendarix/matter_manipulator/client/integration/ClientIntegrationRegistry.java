/*
 * Holds preview integrations, each selected either by an exact set of blocks or by a BlockState
 * predicate, and runs the ones matching a state to get model data, static rendering and icons. A
 * Builder collects the entries and numbers them in registration order. The constructor splits them
 * into a per-block index and a predicate list, and neither is changed afterwards. For each state,
 * matching combines both sources, sorts them by that number and caches the list, so predicates run
 * once per state. Each integration call is isolated: a RuntimeException or LinkageError is logged
 * once per integration and operation, and that integration's contribution is dropped.
 */
package lu.zendarix.matter_manipulator.client.integration;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.api.BlockSnapshot;
import lu.zendarix.matter_manipulator.api.DirectionTransform;
import lu.zendarix.matter_manipulator.api.client.ClientIntegrationContext;
import lu.zendarix.matter_manipulator.api.client.ClientIntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.client.ClientPreviewIntegration;
import lu.zendarix.matter_manipulator.api.client.PreviewDetail;
import lu.zendarix.matter_manipulator.client.preview.PreviewModelData;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/** Immutable-after-startup optional preview integration registry. */
final class ClientIntegrationRegistry {
    /**
     * Keys take the form id:operation, for example mymod:widget:static_render. The set is static,
     * so each pair is logged at most once per process.
     */
    static final Set<String> REPORTED_FAILURES = ConcurrentHashMap.newKeySet();

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Exact-block index: each block maps to every entry that listed it, in registration order; the
     * lists are made unmodifiable at the end of the constructor.
     */
    private final Map<Block, List<Entry>> exact = new HashMap<>();
    private final List<Entry> predicates = new ArrayList<>();
    /**
     * Per-state cache of sorted matches; a concurrent map because queries can come from several
     * threads. A state whose predicate threw stays cached without that entry.
     */
    private final Map<BlockState, List<Entry>> matchesByState = new ConcurrentHashMap<>();

    private ClientIntegrationRegistry(Builder builder) {
        for (var entry : builder.entries) {
            // An entry built with a predicate has an empty block set, so it lives only in the
            // predicate list.
            if (entry.predicate != null) {
                predicates.add(entry);
                continue;
            }
            for (var block : entry.exactBlocks)
                exact.computeIfAbsent(block, ignored -> new ArrayList<>()).add(entry);
        }
        exact.replaceAll((ignored, value) -> List.copyOf(value));
    }

    public ModelData create(
            Level level,
            BlockPos pos,
            BlockState state,
            CapturedBlock captured,
            Set<Direction> lineDirections,
            PreviewDetail detail
    ) {
        var matches = matching(state);
        // Skips building the context when nothing matches, which is the common case for plain
        // blocks.
        if (matches.isEmpty()) return ModelData.EMPTY;
        var context = new ClientIntegrationContext.CapturedPreview(
                level, pos, state, captured == null ? null : captured.snapshot(), Set.copyOf(lineDirections), detail);
        var result = ModelData.EMPTY;
        for (var match : matches) {
            try {
                // A handler that returns null is turned into an exception by requireNonNull, so it
                // is reported like any other failure.
                var contribution = Objects.requireNonNull(match.handler.create(context), "Integration preview model data");
                // Contributions are folded in match order, so when two integrations set the same
                // property, the later one's value wins.
                if (PreviewModelData.hasProperties(contribution)) result = merge(result, contribution);
            } catch (RuntimeException | LinkageError exception) {
                report(match.id, "captured_preview", state, exception);
            }
        }
        return result;
    }

    public ModelData fromWorld(
            Level level,
            BlockPos sourcePos,
            BlockState sourceState,
            BlockPos previewPos,
            BlockState previewState,
            ToolTransform transform,
            PreviewDetail detail
    ) {
        var matches = matching(previewState);
        if (matches.isEmpty()) return ModelData.EMPTY;
        var context = new ClientIntegrationContext.WorldPreview(
                level, sourcePos, sourceState, previewPos, previewState, transform, detail);
        var result = ModelData.EMPTY;
        for (var match : matches) {
            try {
                // Same folding as create, but matches are found on the preview state, and the
                // context also carries the source position, source state and tool transform.
                var contribution = Objects.requireNonNull(match.handler.fromWorld(context), "Integration world model data");
                if (PreviewModelData.hasProperties(contribution)) result = merge(result, contribution);
            } catch (RuntimeException | LinkageError exception) {
                report(match.id, "world_preview", previewState, exception);
            }
        }
        return result;
    }

    public ClientIntegrationDispatcher.StaticRender renderStatic(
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
        var matches = matching(state);
        if (matches.isEmpty()) return ClientIntegrationDispatcher.StaticRender.NONE;
        var context = new ClientIntegrationContext.StaticPreview(
                level, view, pos, state, captured == null ? null : captured.snapshot(), sourcePos, transform, lineDirections, detail);
        var drawn = false;
        // Give every integration an independent snapshot of the preview pose; one multi-layer
        // renderer must not consume a translation that the next selected integration reuses.
        for (var match : matches) {
            try {
                // Each integration is asked once per chunk render layer, with that layer's buffer;
                // a true from any call marks the whole render as drawn.
                for (var layer : RenderType.chunkBufferLayers()) {
                    var layerPose = new PoseStack();
                    // Both the position matrix and the normal matrix are copied; copying only the
                    // position would leave the normal matrix at the identity of a fresh stack.
                    layerPose.last().pose().set(pose.last().pose());
                    layerPose.last().normal().set(pose.last().normal());
                    drawn |= match.handler.renderStatic(context, layerPose, buffers.apply(layer), layer);
                }
            } catch (RuntimeException | LinkageError exception) {
                report(match.id, "static_render", state, exception);
                // Returning on the first failure skips the remaining integrations and layers, and
                // FAILED tells the caller that part of the preview may already have been emitted.
                return ClientIntegrationDispatcher.StaticRender.FAILED;
            }
        }
        return drawn ? ClientIntegrationDispatcher.StaticRender.DRAWN : ClientIntegrationDispatcher.StaticRender.NONE;
    }

    public ItemStack previewIcon(CapturedBlock captured) {
        // A captured state that no longer resolves yields no icon at all, not even the block
        // fallback.
        var state = captured.state().tryResolve().orElse(null);
        if (state == null) return ItemStack.EMPTY;

        var matches = matching(state);
        if (!matches.isEmpty()) {
            var snapshot = captured.snapshot();
            for (var match : matches) {
                try {
                    var icon = match.handler.previewIcon(snapshot);
                    // The first integration in match order that returns a non-null, non-empty
                    // stack wins; failures and empty results fall through to the next integration.
                    if (icon != null && !icon.isEmpty()) return icon;
                } catch (RuntimeException | LinkageError exception) {
                    report(match.id, "preview_icon", state, exception);
                }
            }
        }
        return new ItemStack(state.getBlock());
    }

    private static ModelData merge(ModelData base, ModelData contribution) {
        // derive starts a builder holding every property of base, so base itself is left
        // unchanged.
        var builder = base.derive();
        for (var property : contribution.getProperties()) copyProperty(builder, contribution, property);
        return builder.build();
    }

    /**
     * Generic helper that captures the wildcard property type from getProperties, so get and with
     * agree on T.
     */
    private static <T> void copyProperty(ModelData.Builder builder, ModelData source, ModelProperty<T> property) {
        builder.with(property, source.get(property));
    }

    private List<Entry> matching(BlockState state) {
        return matchesByState.computeIfAbsent(state, this::findMatching);
    }

    private List<Entry> findMatching(BlockState state) {
        var result = new LinkedHashMap<ResourceLocation, Entry>();
        // Exact matches are added first, then predicate matches. Keying by id keeps one entry per
        // id, and the final sort by order restores registration order. For example, exact A (order
        // 0), predicate B (1) and exact C (2) are collected as A, C, B and sorted to A, B, C.
        for (var entry : exact.getOrDefault(state.getBlock(), List.of())) result.put(entry.id, entry);
        for (var entry : predicates) {
            try {
                if (entry.predicate.test(state)) result.put(entry.id, entry);
            } catch (RuntimeException | LinkageError exception) {
                // A predicate that throws is treated as not matching this state.
                report(entry.id, "match", state, exception);
            }
        }
        return result.values().stream().sorted(Comparator.comparingInt(Entry::order)).toList();
    }

    private static void report(ResourceLocation id, String operation, BlockState state, Throwable exception) {
        var key = id + ":" + operation;
        if (REPORTED_FAILURES.add(key)) {
            MatterManipulator.LOGGER.error(
                    "Client integration {} failed during {} for {}; using the default preview", id, operation,
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()), exception);
        }
    }

    static final class Builder implements ClientIntegrationRegistrar {
        private final List<Entry> entries = new ArrayList<>();
        private final Set<ResourceLocation> ids = new HashSet<>();
        private boolean frozen;

        @Override
        public void preview(ResourceLocation id, ClientPreviewIntegration handler, Block... blocks) {
            ensureMutable();
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(handler, "handler");
            // Set.copyOf rejects null blocks and drops duplicates; an empty set is refused because
            // such an entry could never match.
            var exact = Set.copyOf(Arrays.asList(blocks));
            if (exact.isEmpty()) throw new IllegalArgumentException("Exact selector for " + id + " cannot be empty");
            requireUnique(id);
            // order is the number of entries added before this one, counted across both overloads,
            // so it is the global registration index.
            entries.add(new Entry(id, handler, exact, null, entries.size()));
        }

        @Override
        public void preview(ResourceLocation id, ClientPreviewIntegration handler, Predicate<BlockState> selector) {
            ensureMutable();
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(handler, "handler");
            Objects.requireNonNull(selector, "selector");
            requireUnique(id);
            entries.add(new Entry(id, handler, Set.of(), selector, entries.size()));
        }

        /**
         * build can succeed only once; a later build or preview call throws IllegalStateException.
         */
        public ClientIntegrationRegistry build() {
            ensureMutable();
            frozen = true;
            return new ClientIntegrationRegistry(this);
        }

        private void requireUnique(ResourceLocation id) {
            // Both overloads check their other arguments before this call, so a rejected
            // registration does not reserve its id.
            if (!ids.add(id)) throw new IllegalArgumentException("Duplicate client integration id: " + id);
        }

        /**
         * Package-private so the dispatcher can lock the builder without building it when
         * initialization fails.
         */
        void freeze() {
            frozen = true;
        }

        private void ensureMutable() {
            if (frozen) throw new IllegalStateException("Client integration registry is already frozen");
        }
    }

    /**
     * Only one selector is used: exactBlocks when predicate is null, otherwise predicate, with an
     * empty block set.
     */
    private record Entry(
            ResourceLocation id,
            ClientPreviewIntegration handler,
            Set<Block> exactBlocks,
            Predicate<BlockState> predicate,
            int order
    ) {}
}
