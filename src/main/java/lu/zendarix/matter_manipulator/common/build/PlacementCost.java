package lu.zendarix.matter_manipulator.common.build;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.api.PlacementPurpose;
import lu.zendarix.matter_manipulator.api.PlacementRequirements;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.world.level.block.state.BlockState;

/**
 * What placing a captured block consumes: the {@link BlockCost} of the block itself plus whatever
 * its integrations demand.
 */
public final class PlacementCost {
    private PlacementCost() {
    }

    /**
     * Resolved.validFor compares integrations by identity, so a cached cost is reused only when
     * callers pass this same instance each time.
     */
    public static final Requirements INTEGRATIONS = IntegrationDispatcher::placementRequirements;

    /** Supplies the integration requirements for placing a block. */
    @FunctionalInterface
    public interface Requirements {
        PlacementRequirements of(BlockState state, CapturedBlock captured);
    }

    /** A plan's cost paired with the placement context that computed it — stale once either changes. */
    public record Resolved(BlockCost cost, List<ItemRequirement> requirements, PlacementPurpose purpose,
                           Requirements integrations, int generation) {
        public Resolved {
            // List.copyOf yields an unmodifiable list, so the caller's later changes don't reach
            // the record. It throws on a null list or a null element.
            requirements = List.copyOf(requirements);
        }

        /**
         * Only the context is compared: the same integrations instance, the same purpose and the
         * dispatcher generation current when the cost was made.
         */
        boolean validFor(BlockChange change, Requirements integrations) {
            return this.integrations == integrations
                    && purpose == change.placementPurpose()
                    && generation == IntegrationDispatcher.generation();
        }
    }

    /** Resolves the cost with the default integration requirements. */
    public static BlockCost resolve(BlockState target, CapturedBlock captured) {
        return resolve(target, captured, IntegrationDispatcher::placementRequirements);
    }

    /** As {@link #resolve}, with the given integration requirements. */
    public static BlockCost resolve(BlockState target, CapturedBlock captured, Requirements integrations) {
        // Counted before the early return, so refused blocks are counted too.
        PlanStats.count(PlanStats.Counter.PLACEMENT_COSTS);
        BlockCost core = BlockCost.of(target);
        // Unsupported blocks that integrations may not replace are refused before asking them.
        if (core instanceof BlockCost.Unsupported unsupported
                && !unsupported.reason().integrationMayReplace()) {
            return core;
        }
        return combine(core, integrations.of(target, captured));
    }

    /** A change's cost, reusing the one attached to it while it is still valid. */
    public static Resolved resolved(BlockChange change, Requirements integrations) {
        Resolved attached = change.cost();
        if (attached != null && attached.validFor(change, integrations)) return attached;

        int generation = IntegrationDispatcher.generation();
        PlacementPurpose purpose = change.placementPurpose();
        Optional<BlockState> target = change.target().tryResolve();
        if (target.isEmpty()) {
            // An unresolvable target still yields a Resolved with the current generation and no
            // requirements, so it is reused like any other cost.
            return new Resolved(BlockCost.unsupported(BlockCost.Reason.UNKNOWN_BLOCK), List.of(),
                    purpose, integrations, generation);
        }

        BlockCost cost = resolve(target.get(), change.captured(), integrations);
        if (cost.placeable() && purpose.consumesItems()) {
            // Integrations may add requirements for preparing the placement.
            var requirements = new java.util.ArrayList<>(consumedRequirements(cost, purpose));
            // Preparation requirements need captured data; without it only the block's own cost is
            // spent.
            if (change.captured() != null && purpose.preparesIntegrations()) {
                requirements.addAll(IntegrationDispatcher.collectPlacementRequirements(
                        target.get(), change.captured(), purpose));
            }
            return new Resolved(cost, requirements, purpose, integrations, generation);
        }

        // Unplaceable costs and purposes that consume nothing carry no requirements.
        return new Resolved(cost, List.of(), purpose, integrations, generation);
    }

    /**
     * Folds an integration's requirements into the block's own cost. A failed replacement makes
     * the block unsupported.
     */
    static BlockCost combine(BlockCost core, PlacementRequirements integration) {
        // An integration's refusal wins over any core cost, including a supported one.
        if (integration.unsupportedReason() != null) {
            return new BlockCost.Unsupported(BlockCost.Reason.EMPTY_REPLACEMENT, integration.unsupportedReason());
        }
        var extra = integration.requirements();
        if (!integration.requireDefaultBlockItem()) {
            // Dropping the default block item with nothing in its place leaves nothing to spend,
            // which counts as unsupported.
            if (extra.isEmpty()) return BlockCost.unsupported(BlockCost.Reason.EMPTY_REPLACEMENT);
            return core instanceof BlockCost.Companion companion
                    ? companion.withRequirements(extra)
                    : new BlockCost.Items(extra);
        }
        // An unsupported core stays unsupported unless the integration drops the default block
        // item above.
        if (extra.isEmpty() || core instanceof BlockCost.Unsupported) return core;

        // For example, a core of 1 stone plus an extra 2 redstone gives [1 stone, 2 redstone]. A
        // companion cost keeps its own kind.
        var merged = new ArrayList<ItemRequirement>(core.requirements());
        merged.addAll(extra);
        return core instanceof BlockCost.Companion companion
                ? companion.withRequirements(merged)
                : new BlockCost.Items(merged);
    }

    /** What execution spends; nothing when the purpose consumes no items. */
    public static List<ItemRequirement> consumedRequirements(BlockCost cost, PlacementPurpose purpose) {
        return purpose.consumesItems() ? cost.requirements() : List.of();
    }
}
