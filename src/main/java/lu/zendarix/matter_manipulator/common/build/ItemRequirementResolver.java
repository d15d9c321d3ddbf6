/*
 * Works out how far a list of item requirements is met by a shared stock, either as a merged list
 * of what is still missing or as per-requirement statuses. Both public paths wrap a plain
 * availability function into an ItemSupply and then walk the requirements in list order, each one
 * reserving through Options.reserve from that one supply. Earlier requirements therefore use up
 * stock that later ones could have taken. Shortages and statuses are merged by linear scans that
 * compare stacks with InventoryUtil.isSameMaterial.
 */
package lu.zendarix.matter_manipulator.common.build;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.ToLongFunction;

import lu.zendarix.matter_manipulator.api.ItemDemand;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.common.util.InventoryUtil;

import net.minecraft.world.item.ItemStack;

/**
 * Decides whether {@link ItemRequirement}s are satisfied. Callers provide the current availability;
 * double counting is prevented by one shared reservation pass.
 */
public final class ItemRequirementResolver {

    private ItemRequirementResolver() {}

    /**
     * Returns, at stack granularity, what is still missing after every requirement has reserved
     * everything it can accept. Missing amounts are reported against the fallback if there is one,
     * otherwise against the exact stack.
     */
    public static List<ItemDemand> missing(List<ItemRequirement> requirements, ToLongFunction<ItemStack> availability) {
        // perKey builds fresh pools for each call, so every call starts from full availability and
        // reads the function at most once per material.
        return missing(requirements, ItemSupply.perKey(availability));
    }

    /**
     * Reserves from the supply in order: exact stack, alternatives, accepted variants, fallback.
     *
     * @param supply remaining allocatable capacity
     */
    public static List<ItemDemand> missing(List<ItemRequirement> requirements, ItemSupply supply) {
        // Shortages keyed by single-count stacks, in first-seen order, merged by material through
        // add.
        var missing = new ArrayList<StackAmount>();
        var options = new IdentityHashMap<ItemRequirement, Options>();
        for (var requirement : requirements) {
            // Identity keys mean the same requirement object listed twice reuses one Options,
            // while equal but distinct objects each get their own.
            var resolved = options.computeIfAbsent(requirement, Options::new);
            // For example, an exact count of 8 with 5 reserved leaves 3 missing; a full
            // reservation gives 0 and adds nothing.
            var remaining = resolved.exact.getCount() - resolved.reserve(requirement, supply);
            if (remaining > 0) {
                // A shortfall of 3 with a fallback is reported as 3 of the fallback and added to
                // any earlier shortage of that same material.
                add(missing, resolved.fallback.isEmpty() ? resolved.exact : resolved.fallback, remaining);
            }
        }
        // Each demand carries a single-count stack, and the shortage lives only in the amount.
        return missing.stream().map(entry -> new ItemDemand(entry.stack(), entry.amount())).toList();
    }

    /**
     * Builds per-requirement statuses from the same reservation pass that decides completeness.
     * Entries are aggregated only when description, stacks, alternatives and variant acceptance all
     * match.
     */
    public static List<ItemRequirementStatus> statuses(
            List<ItemRequirement> requirements, ToLongFunction<ItemStack> availability) {
        return statuses(requirements, ItemSupply.perKey(availability));
    }

    /** Same as {@link #statuses(List, ToLongFunction)} with a caller-owned allocatable pool. */
    public static List<ItemRequirementStatus> statuses(List<ItemRequirement> requirements, ItemSupply supply) {
        // Statuses in the order their first matching requirement appears.
        var statuses = new ArrayList<MutableStatus>();
        var options = new IdentityHashMap<ItemRequirement, Options>();
        for (var requirement : requirements) {
            var resolved = options.computeIfAbsent(requirement, Options::new);
            var exact = resolved.exact;
            var fallback = resolved.fallback;
            var required = exact.getCount();
            // Reservation happens before matching, so the list order alone decides which
            // requirement gets scarce stock.
            var available = resolved.reserve(requirement, supply);
            // Matches only on equal description, exact material, fallback, variant flag and
            // alternatives in the same order.
            var status = find(statuses, resolved, requirement);
            if (status == null) {
                // The stored key uses single-count copies; an empty fallback stays empty with
                // count 0.
                status = new MutableStatus(
                        exact.copyWithCount(1),
                        fallback.copyWithCount(fallback.isEmpty() ? 0 : 1),
                        requirement.description(),
                        resolved.alternatives,
                        requirement.variants() != null);
                statuses.add(status);
            }
            // Two matching requirements of 4 and 6 with 3 and 6 reserved give required 10 and
            // available 9.
            status.required += required;
            status.available += available;
        }
        // The ItemRequirementStatus constructor clamps available into the range 0 to required when
        // each status is frozen.
        return statuses.stream().map(MutableStatus::freeze).toList();
    }

    /**
     * The requirement's exact stack, ordered alternatives and fallback, read once and cached per
     * requirement instance.
     */
    private record Options(ItemStack exact, List<ItemStack> alternatives, ItemStack fallback) {
        private Options(ItemRequirement requirement) {
            this(requirement.exact(), requirement.alternatives(), requirement.fallback());
        }

        /**
         * Asks each candidate in turn only for the amount still short. For example, with required
         * 10, exact 4 and one alternative 6, the total reaches 10 and the variant and fallback
         * steps are skipped.
         */
        private long reserve(ItemRequirement requirement, ItemSupply supply) {
            var required = exact.getCount();
            var reserved = supply.reserve(exact, required);
            for (var alternative : alternatives) {
                // The check sits before each alternative, so reaching the target early skips every
                // later candidate, variants and fallback included.
                if (reserved >= required) return reserved;
                reserved += supply.reserve(alternative, required - reserved);
            }
            // Variants come after the ordered alternatives; the exact stack and alternatives take
            // priority.
            if (reserved < required && requirement.variants() != null) {
                // The default supply lists no variants, so a perKey supply never fills anything
                // through this loop.
                for (var candidate : supply.variants(exact)) {
                    if (reserved >= required) return reserved;
                    // Candidates of the exact material are skipped because the exact step already
                    // drew on that pool; the rest must pass acceptsVariant.
                    if (!InventoryUtil.isSameMaterial(candidate, exact) && requirement.acceptsVariant(candidate)) {
                        reserved += supply.reserve(candidate, required - reserved);
                    }
                }
            }
            // The fallback is last and may be empty, leaving the exact stack as the missing item.
            if (reserved < required && !fallback.isEmpty()) {
                reserved += supply.reserve(fallback, required - reserved);
            }
            return reserved;
        }
    }

    /** Allocatable capacity and equivalent variants used by the reservation pass. */
    public interface ItemSupply {
        /** Reserves up to {@code amount} of {@code stack} and returns how much was taken. */
        long reserve(ItemStack stack, long amount);

        /**
         * Supplies that do not override this offer no variants.
         */
        default List<ItemStack> variants(ItemStack like) {
            return List.of();
        }

        /**
         * Keeps one pool per material in the returned lambda, created on first request, so
         * separate ItemSupply instances never share stock.
         */
        static ItemSupply perKey(ToLongFunction<ItemStack> availability) {
            var pools = new ArrayList<StackAmount>();
            return (key, amount) -> {
                var pool = find(pools, key);
                if (pool == null) {
                    // The pool is sized from a single-count copy of the key, and negative
                    // availability counts as 0.
                    pool = new StackAmount(key.copyWithCount(1), Math.max(0, availability.applyAsLong(key.copyWithCount(1))));
                    pools.add(pool);
                }
                // A pool of 5 asked for 8 gives 5 and drops to 0, so later requests for that
                // material get 0; negative requests take nothing.
                var taken = Math.min(Math.max(0, amount), pool.amount());
                pool.setAmount(pool.amount() - taken);
                return taken;
            };
        }
    }

    private static void add(List<StackAmount> amounts, ItemStack stack, long amount) {
        var existing = find(amounts, stack);
        if (existing == null) amounts.add(new StackAmount(stack.copyWithCount(1), amount));
        else existing.setAmount(existing.amount() + amount);
    }

    /**
     * Returns the first entry of the same material, or null.
     */
    private static StackAmount find(List<StackAmount> amounts, ItemStack stack) {
        for (var entry : amounts) if (InventoryUtil.isSameMaterial(entry.stack(), stack)) return entry;
        return null;
    }

    private static MutableStatus find(
            List<MutableStatus> statuses, Options options, ItemRequirement requirement) {
        for (var status : statuses) {
            if (!status.description.equals(requirement.description())) continue;
            // Candidate order is reservation priority, so aggregation must not reorder or merge it.
            if (!InventoryUtil.isSameMaterial(status.stack, options.exact)
                    || !stacksMatch(status.fallback, options.fallback)
                    || status.variants != (requirement.variants() != null)
                    || !sameStacks(status.alternatives, options.alternatives)) continue;
            return status;
        }
        return null;
    }

    /**
     * Order-sensitive: the same stacks in a different order do not match.
     */
    private static boolean sameStacks(List<ItemStack> first, List<ItemStack> second) {
        if (first.size() != second.size()) return false;
        for (int i = 0; i < first.size(); i++) {
            if (!InventoryUtil.isSameMaterial(first.get(i), second.get(i))) return false;
        }
        return true;
    }

    /**
     * Two empty stacks match without consulting isSameMaterial.
     */
    private static boolean stacksMatch(ItemStack first, ItemStack second) {
        return first.isEmpty() && second.isEmpty() || InventoryUtil.isSameMaterial(first, second);
    }

    /**
     * Mutable stack and amount pair, used both for missing totals and for supply pools.
     */
    private static final class StackAmount {
        private final ItemStack stack;
        private long amount;

        private StackAmount(ItemStack stack, long amount) {
            this.stack = stack;
            this.amount = amount;
        }

        private ItemStack stack() {
            return stack;
        }

        private long amount() {
            return amount;
        }

        private void setAmount(long amount) {
            this.amount = amount;
        }
    }

    /**
     * Accumulates required and available for one group of matching requirements until freeze.
     */
    private static final class MutableStatus {
        private final ItemStack stack;
        private final ItemStack fallback;
        private final String description;
        private final List<ItemStack> alternatives;
        private final boolean variants;
        private long available;
        private long required;

        private MutableStatus(
                ItemStack stack,
                ItemStack fallback,
                String description,
                List<ItemStack> alternatives,
                boolean variants) {
            this.stack = stack;
            this.fallback = fallback;
            this.description = description;
            this.alternatives = alternatives;
            this.variants = variants;
        }

        private ItemRequirementStatus freeze() {
            return new ItemRequirementStatus(
                    stack, fallback, description, available, required, alternatives, variants);
        }
    }
}
