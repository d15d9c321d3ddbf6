/*
 * Derives item requirements from a build plan and compares them with what a player can supply.
 * collect sums placement costs of PLACE and PLACE_CAPTURED changes only, and never reads
 * finalizers. collectApplicable first filters each cell through world refusal, tier range and the
 * placement decision, counting cells that are unchanged or skipped. It then runs collect over the
 * survivors. missing and statuses resolve requirements against the player's placement supply, and
 * PlanStats times collection and supply lookups under separate sections.
 */
package lu.zendarix.matter_manipulator.common.build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lu.zendarix.matter_manipulator.api.ItemDemand;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.util.InventoryUtil;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Derives material requirements from a complete build plan. */
public final class BuildRequirements {
    private BuildRequirements() {}

    public static List<ItemRequirement> collect(BuildPlan plan) {
        return collect(plan, PlacementCost.INTEGRATIONS);
    }

    static List<ItemRequirement> collect(
            BuildPlan plan, PlacementCost.Requirements integrations
    ) {
        long started = PlanStats.start();
        var requirements = new ArrayList<ItemRequirement>();
        for (BlockChange change : plan.changes()) {
            if (change.kind() != BlockChange.Kind.PLACE
                    && change.kind() != BlockChange.Kind.PLACE_CAPTURED) {
                continue;
            }

            requirements.addAll(PlacementCost.resolved(change, integrations).requirements());
        }
        PlanStats.end(PlanStats.Section.STATUS_REQUIREMENTS, started);
        return List.copyOf(requirements);
    }

    /** The material demand of the changes that would actually apply, plus
     *  counts of the cells that are unchanged or skipped and why. */
    public static Applicable collectApplicable(
            ServerPlayer player, ManipulatorTier tier, RemoveMode removeMode, BuildPlan plan
    ) {
        // A player outside a server level, or in a different dimension from the plan, gets empty
        // requirements and zero counts.
        if (!(player.level() instanceof ServerLevel level)
                || !level.dimension().equals(plan.dimension())) {
            return new Applicable(List.of(), Map.of(), Map.of(), 0);
        }

        long started = PlanStats.start();
        var applicable = new ArrayList<BlockChange>();
        var explained = new EnumMap<SkipReason, Integer>(SkipReason.class);
        var detailed = new LinkedHashMap<Component, Integer>();
        int unchanged = 0;
        for (BlockChange change : plan.changes()) {
            BlockChange.Kind kind = change.kind();
            // REMOVE cells are examined so their refusals and skips are counted, though collect
            // later gives them no material demand.
            if (kind != BlockChange.Kind.PLACE && kind != BlockChange.Kind.PLACE_CAPTURED
                    && kind != BlockChange.Kind.REMOVE) {
                continue;
            }
            // A cell which will itself be refused must not generate material demand.
            SkipReason skipped = WorldOperations.touchRefusal(player, level, change.pos());
            // Range is checked only when the world raised no refusal, so each cell is counted
            // under exactly one reason.
            if (skipped == null && !withinRange(player, tier, change)) {
                skipped = SkipReason.OUT_OF_RANGE;
            }
            if (skipped == null) {
                PlacementDecision decision =
                        PlacementDecision.of(level, player, change, removeMode, tier.canRemove());
                if (decision.action() == PlacementDecision.Action.NOOP) {
                    unchanged++;  // already in place, the cell needs no material
                    continue;
                }
                if (decision.action() == PlacementDecision.Action.RECONFIGURE) {
                    continue;  // a state patch needs no blocks either
                }
                // A rule-specific explanation is counted by its text in detailed. Otherwise the
                // decision's reason is used, and a null reason lets the cell through as
                // applicable.
                if (decision.detail() != null) {
                    detailed.merge(SkipReason.explained(decision.detail()), 1, Integer::sum);
                    continue;
                }
                skipped = decision.reason();
            }
            if (skipped != null) {
                explained.merge(skipped, 1, Integer::sum);
                continue;
            }
            applicable.add(change);
        }
        PlanStats.end(PlanStats.Section.STATUS_DESTINATION, started);
        // The filtered plan carries no finalizers, which collect would ignore anyway.
        var partial = new BuildPlan(plan.dimension(), applicable);
        return new Applicable(collect(partial), explained, detailed, unchanged);
    }

    /** The usable requirements plus an explanation of what they omit. */
    public record Applicable(
            List<ItemRequirement> requirements,
            Map<SkipReason, Integer> skipped,
            // Counts per rule-specific explanation text.
            Map<Component, Integer> explained,
            int unchanged
    ) {
        /**
         * explained is copied into a LinkedHashMap to keep the order in which explanations were
         * first met, which Map.copyOf does not preserve.
         */
        public Applicable {
            requirements = List.copyOf(requirements);
            skipped = Map.copyOf(skipped);
            explained = Collections.unmodifiableMap(new LinkedHashMap<>(explained));
        }

        /** Summary of the unchanged and skipped cells. */
        public Component notice() {
            // Empty when nothing is unchanged or skipped. For example, 3 unchanged cells,
            // {OUT_OF_RANGE: 2} and one explained cell yield the unchanged text, a space, then the
            // skipped text with a total of 3.
            MutableComponent notice = Component.empty();
            if (unchanged > 0) {
                notice.append(MMMessage.STATUS_UNCHANGED.text(unchanged));
            }
            if (!skipped.isEmpty() || !explained.isEmpty()) {
                if (unchanged > 0) {
                    notice.append(" ");
                }
                int total = skipped.values().stream().mapToInt(Integer::intValue).sum()
                        + explained.values().stream().mapToInt(Integer::intValue).sum();
                notice.append(MMMessage.STATUS_SKIPPED.text(
                        total, SkipReason.describe(skipped, explained)));
            }
            return notice;
        }
    }

    public static List<ItemDemand> missing(
            ServerPlayer player,
            ItemStack stack,
            List<ItemRequirement> requirements
    ) {
        return ItemRequirementResolver.missing(
                requirements, InventoryUtil.placementSupply(player, stack));
    }

    public static List<ItemRequirementStatus> statuses(
            ServerPlayer player,
            ItemStack stack,
            List<ItemRequirement> requirements
    ) {
        long started = PlanStats.start();
        var statuses = ItemRequirementResolver.statuses(
                requirements, InventoryUtil.placementSupply(player, stack));
        PlanStats.end(PlanStats.Section.STATUS_SUPPLY, started);
        return statuses;
    }

    /** In creative every requirement counts as available. */
    public static List<ItemRequirementStatus> creativeStatuses(List<ItemRequirement> requirements) {
        long started = PlanStats.start();
        var statuses = ItemRequirementResolver.statuses(requirements, stack -> Long.MAX_VALUE);
        PlanStats.end(PlanStats.Section.STATUS_SUPPLY, started);
        return statuses;
    }

    /** Whether the change lies within the tier's range; a negative range is unlimited. */
    private static boolean withinRange(
            ServerPlayer player,
            ManipulatorTier tier,
            BlockChange change
    ) {
        // The range is widened to double before squaring to avoid int overflow. For example, range
        // 16 accepts cells whose squared distance from the player's block position is at most 256.
        if (tier.range() < 0) {
            return true;
        }

        double rangeSquared = (double) tier.range() * tier.range();
        return player.blockPosition().distSqr(change.pos()) <= rangeSquared;
    }
}
