package lu.zendarix.matter_manipulator.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.common.build.ItemRequirementResolver;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.integration.StorageIntegrationException;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side access to the acting player's inventory and reachable storage integrations.
 * Creative mode bypasses consumption.
 *
 * <p>Stacks returned by external adapters are caller-owned. When a multi-item operation finds a
 * later item missing, all earlier withdrawals are refunded.</p>
 */
public final class InventoryUtil {

    private InventoryUtil() {}

    /// Components that do not change the physical block placed by the build plan. Any other
    /// component in a stack's patch, including a removed one, is a real material difference.
    private static final Set<DataComponentType<?>> COSMETIC_COMPONENTS = Set.of(
            DataComponents.CUSTOM_NAME,
            DataComponents.LORE,
            DataComponents.DYED_COLOR,
            DataComponents.MAP_COLOR,
            DataComponents.REPAIR_COST,
            DataComponents.HIDE_ADDITIONAL_TOOLTIP,
            DataComponents.HIDE_TOOLTIP,
            DataComponents.CUSTOM_MODEL_DATA);

    // ==================== Placement handoff ====================

    /**
     * Consume the item that will be placed. External storage is asked first; the player's
     * inventory covers only what storage could not supply.
     */
    public static boolean consumeForPlacement(ServerPlayer player, ItemStack tool, ItemStack required) {
        // An empty requirement, or a creative player, counts as met and withdraws nothing.
        if (required.isEmpty() || player.getAbilities().instabuild) {
            return true;
        }
        return consumeAcrossSources(required,
                requirement -> IntegrationDispatcher.extractItem(player, tool, requirement),
                inventory -> consumeFromInventory(player.getInventory(), inventory),
                refund -> giveOrDrop(player, tool, refund),
                (withdrawn, failure) ->
                        settleAfterStorageFailure(player, tool, withdrawn, failure));
    }

    /**
     * Consume every requirement of one placed block. The returned list contains caller-owned
     * actual stacks in requirement order, or null if a requirement could not be met.
     */
    public static @org.jetbrains.annotations.Nullable List<ItemStack> consumeForPlacement(
            ServerPlayer player, ItemStack tool, List<ItemRequirement> requirements) {
        // Creative mode returns an empty list rather than null: the placement succeeds, and
        // nothing was withdrawn, so there is nothing to refund.
        if (player.getAbilities().instabuild) return List.of();
        return consumeAll(requirements,
                requirement -> acquireRequirement(
                        requirement,
                        materialRequirement -> consumeForPlacement(player, tool, materialRequirement),
                        exact -> variants(player, tool, exact)),
                refund -> giveOrDrop(player, tool, refund),
                (withdrawn, failure) ->
                        settleAfterStorageFailure(player, tool, withdrawn, failure));
    }

    /**
     * All-or-nothing acquisition. A missing requirement returns every previously acquired stack
     * through {@code refund}, then returns null; a storage failure returns them through
     * {@code failureRefund} and is rethrown.
     */
    static @org.jetbrains.annotations.Nullable List<ItemStack> consumeAll(
            List<ItemRequirement> requirements,
            lu.zendarix.matter_manipulator.api.ItemAcquirer acquirer,
            java.util.function.Consumer<ItemStack> refund,
            java.util.function.BiConsumer<ItemStack, StorageIntegrationException> failureRefund) {
        ArrayList<ItemStack> consumed = new ArrayList<>();
        for (ItemRequirement requirement : requirements) {
            ItemStack actual;
            try {
                actual = acquirer.acquire(requirement);
            } catch (StorageIntegrationException e) {
                // Every earlier acquisition is handed back before the failure propagates, so no
                // stack stays withdrawn. Each refund receives a copy of the ledger entry.
                consumed.forEach(item -> failureRefund.accept(item.copy(), e));
                throw e;
            }
            // An empty stack means no source could supply this requirement.
            if (actual.isEmpty()) {
                consumed.forEach(item -> refund.accept(item.copy()));
                return null;
            }
            consumed.add(actual.copy());
        }
        return consumed;
    }

    /** Distinct materials already stored by the reachable network or by the player's inventory. */
    static List<ItemStack> variants(ServerPlayer player, ItemStack tool, ItemStack exact) {
        return variants(IntegrationDispatcher.storedVariants(player, tool, exact),
                player.getInventory().items,
                exact);
    }

    private static List<ItemStack> variants(
            List<ItemStack> stored, List<ItemStack> playerItems, ItemStack exact) {
        ArrayList<ItemStack> variants = new ArrayList<>();
        // Stored items are scanned before the player's items, so the stored instance of a material
        // wins. Matching is by item plus components, and the count is normalised to 1.
        for (List<ItemStack> source : List.of(stored, playerItems)) {
            for (ItemStack item : source) {
                if (item.is(exact.getItem())
                        && variants.stream().noneMatch(existing -> isSameMaterial(existing, item))) {
                    variants.add(item.copyWithCount(1));
                }
            }
        }
        return variants;
    }

    /** Restore every placement withdrawal after a rejected or rolled-back attempt. */
    public static void refundPlacement(ServerPlayer player, ItemStack tool, List<ItemStack> withdrawals) {
        for (ItemStack withdrawal : withdrawals) {
            giveOrDrop(player, tool, withdrawal.copy());
        }
    }

    /** Returns the already-withdrawn placement items after a storage failure, one stack at a time. */
    public static void refundAfterStorageFailure(
            ServerPlayer player,
            ItemStack tool,
            List<ItemStack> withdrawals,
            StorageIntegrationException failure) {
        for (ItemStack withdrawal : withdrawals) {
            settleAfterStorageFailure(player, tool, withdrawal.copy(), failure);
        }
    }

    /** Settle one stack whose ownership already crossed the external-storage boundary. */
    public static void settleAfterStorageFailure(
            ServerPlayer player,
            ItemStack tool,
            ItemStack withdrawal,
            StorageIntegrationException failure) {
        giveOrDrop(player, tool, withdrawal, failure);
    }

    /** Give ownership of an item back to a non-creative player: storage first, then the inventory. */
    public static void giveOrDrop(ServerPlayer player, ItemStack tool, ItemStack items) {
        giveOrDrop(player, tool, items, null);
    }

    private static void giveOrDrop(
            ServerPlayer player, ItemStack tool, ItemStack items,
            @org.jetbrains.annotations.Nullable StorageIntegrationException excluded) {
        // Creative players consumed nothing, so nothing is given back. Contents owned by the tool
        // still go through returnContents.
        if (player.getAbilities().instabuild) return;
        returnOwned(player, tool, items, excluded);
    }

    /** Returns contents that the tool itself owns, also in creative mode. */
    public static void returnContents(ServerPlayer player, ItemStack tool, ItemStack items) {
        returnOwned(player, tool, items, null);
    }

    private static void returnOwned(
            ServerPlayer player, ItemStack tool, ItemStack items,
            @org.jetbrains.annotations.Nullable StorageIntegrationException excluded) {
        if (items.isEmpty()) return;
        settle(items, excluded,
                (candidate, skipped) -> IntegrationDispatcher.insertItem(
                        player, tool, candidate, skipped),
                stack -> giveToPlayer(player, stack),
                failure -> reportUncertain(player, failure));
    }

    /**
     * The settlement ladder for stacks the mod owns: external adapters → player inventory →
     * uncertainty report. Adapters that already failed in the current tracked scope, and the
     * adapter behind {@code excluded}, are skipped.
     */
    public static void settle(
            ItemStack items,
            StorageIntegrationException excluded,
            java.util.function.BiFunction<ItemStack, java.util.Set<ResourceLocation>, ItemStack>
                    inserter,
            Consumer<ItemStack> internal, Consumer<StorageIntegrationException> reporter) {
        StorageFailures failures = FAILURES.get();
        java.util.HashSet<ResourceLocation> skipped = new java.util.HashSet<>();
        if (failures != null) {
            // The excluded failure is recorded in the open scope, so later stacks in the same
            // operation skip that adapter too.
            if (excluded != null) failures.record(excluded);
            skipped.addAll(failures.failed);
        }
        // This holds even without a scope, so a stack is never reinserted into the adapter that
        // just failed on it.
        if (excluded != null) skipped.add(excluded.integrationId());
        Settlement settlement = insertOrSettle(
                items, remainder -> inserter.apply(remainder, java.util.Set.copyOf(skipped)));
        // This covers whatever storage did not accept, or the stack that the failure left
        // caller-owned.
        if (!settlement.toPlayer().isEmpty()) internal.accept(settlement.toPlayer());
        if (settlement.failure() != null) {
            if (failures != null) failures.record(settlement.failure());
            reporter.accept(settlement.failure());
        }
    }

    /**
     * The scope is per thread. Without trackStorageFailures, each settle call starts with only its
     * own exclusion.
     */
    private static final ThreadLocal<StorageFailures> FAILURES = new ThreadLocal<>();

    /**
     * An operation feeding many stacks through the rules opens a tracked scope: adapters that
     * failed for one stack are skipped for all the rest.
     */
    public static StorageFailures trackStorageFailures() {
        StorageFailures failures = new StorageFailures();
        // This replaces any scope already open on this thread.
        FAILURES.set(failures);
        return failures;
    }

    public static final class StorageFailures implements AutoCloseable {
        private final java.util.Set<ResourceLocation> failed = new java.util.LinkedHashSet<>();
        private StorageIntegrationException first;

        private StorageFailures() {}

        private void record(StorageIntegrationException failure) {
            failed.add(failure.integrationId());
            if (first == null) first = failure;
        }

        /** The first adapter failure of the scope. */
        public @org.jetbrains.annotations.Nullable StorageIntegrationException first() {
            return first;
        }

        @Override
        public void close() {
            // The scope is cleared only while it is still the current one. Closing a scope that a
            // newer one replaced leaves the newer scope in place.
            if (FAILURES.get() == this) FAILURES.remove();
        }
    }

    public record Settlement(ItemStack toPlayer, StorageIntegrationException failure) {}

    public static Settlement insertOrSettle(
            ItemStack stack, java.util.function.Function<ItemStack, ItemStack> externalInserter) {
        try {
            // Storage works on a copy. The result is the part it did not accept.
            return new Settlement(externalInserter.apply(stack.copy()), null);
        } catch (StorageIntegrationException e) {
            // Only the caller-owned part goes to the player. The uncertain part is reported
            // separately, not refunded.
            return new Settlement(e.callerOwned(), e);
        }
    }

    /** Logs and reports items that may have moved during a failed transfer without being refunded. */
    public static void reportUncertain(ServerPlayer player, StorageIntegrationException failure) {
        ItemStack uncertain = failure.uncertain();
        // No log entry or message appears when nothing is uncertain.
        if (uncertain.isEmpty()) return;
        MatterManipulator.LOGGER.warn(
                "Storage integration {} failed mid-transfer for {}: up to {}x {} may have moved "
                        + "and was not refunded",
                failure.integrationId(), player.getGameProfile().getName(), uncertain.getCount(),
                uncertain.getItem(), failure);
        player.displayClientMessage(MMMessage.STORAGE_UNCERTAIN.text(
                uncertain.getCount(), uncertain.getHoverName(), failure.integrationId().toString()),
                false);
    }

    private static void giveToPlayer(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        player.getInventory().placeItemBackInInventory(stack, false);
    }

    /** Placement accounting: bound storage and the caller's own item slots. */
    public static ItemRequirementResolver.ItemSupply placementSupply(
            ServerPlayer player, ItemStack tool) {
        if (player.getAbilities().instabuild) {
            // Creative mode reports an unlimited supply for every key.
            return ItemRequirementResolver.ItemSupply.perKey(ignored -> Long.MAX_VALUE);
        }
        // Stored variants are fetched once per item for the lifetime of this supply, keyed by item
        // alone. Later exact stacks of the same item reuse the first lookup.
        HashMap<net.minecraft.world.item.Item, List<ItemStack>> storedByItem = new HashMap<>();
        return placementSupply(
                item -> IntegrationDispatcher.availableItem(player, tool, item),
                exact -> storedByItem.computeIfAbsent(
                        exact.getItem(),
                        ignored -> IntegrationDispatcher.storedVariants(player, tool, exact)),
                player.getInventory().items);
    }

    /** Supply from storage counts and item slots, without stored variants. */
    static ItemRequirementResolver.ItemSupply placementSupply(
            java.util.function.ToLongFunction<ItemStack> storage, List<ItemStack> slots) {
        return placementSupply(storage, exact -> List.of(), slots);
    }

    static ItemRequirementResolver.ItemSupply placementSupply(
            java.util.function.ToLongFunction<ItemStack> storage,
            java.util.function.Function<ItemStack, List<ItemStack>> storedVariants,
            List<ItemStack> slots) {
        ItemRequirementResolver.ItemSupply external =
                ItemRequirementResolver.ItemSupply.perKey(storage);
        // Reservations shrink these copies, not the real inventory, so they add up across calls on
        // the same supply.
        List<ItemStack> remaining = slots.stream()
                .filter(stack -> !stack.isEmpty())
                .map(ItemStack::copy)
                .toList();
        return new ItemRequirementResolver.ItemSupply() {
            @Override
            public long reserve(ItemStack exact, long wanted) {
                // External storage reserves first, and the slots cover only the shortfall.
                long reserved = external.reserve(exact, wanted);
                // Exact matches are used before cosmetic-only variants. Example: wanted 10,
                // storage 4, an exact slot of 3 and a renamed slot of 5 give 4 + 3 + 3 = 10.
                boolean[] passes = {true, false};
                for (boolean exactPass : passes) {
                    for (ItemStack slot : remaining) {
                        // Checking before each slot stops the loop as soon as the request is
                        // covered, so no further slots shrink.
                        if (reserved >= wanted) return reserved;
                        if (exactPass ? !matchesExact(slot, exact) : !canConsume(slot, exact)) {
                            continue;
                        }
                        // The minimum is bounded by the slot's int count, so the cast cannot
                        // overflow.
                        int amount = (int) Math.min(wanted - reserved, slot.getCount());
                        slot.shrink(amount);
                        reserved += amount;
                    }
                }
                // This can be less than wanted, and slots already shrunk stay reserved.
                return reserved;
            }

            @Override
            public List<ItemStack> variants(ItemStack exact) {
                return InventoryUtil.variants(storedVariants.apply(exact), remaining, exact);
            }
        };
    }

    /**
     * Negative inputs count as 0 and the sum saturates. Examples: (MAX - 1, 5) gives MAX; (-3, 7)
     * gives 7.
     */
    static long saturatingAdd(long available, long extra) {
        long safeAvailable = Math.max(0L, available);
        long safeExtra = Math.max(0L, extra);
        if (safeAvailable >= Long.MAX_VALUE - safeExtra) return Long.MAX_VALUE;
        return safeAvailable + safeExtra;
    }

    /**
     * True if {@code candidate} is the same material as {@code required}, or if {@code required}
     * carries no components and {@code candidate} is the same item with only cosmetic components.
     */
    public static boolean canConsume(ItemStack candidate, ItemStack required) {
        if (matchesExact(candidate, required)) {
            return true;
        }
        // A required stack that carries components accepts only an exact match. Cosmetic leeway
        // applies only to a plain requirement.
        return !candidate.isEmpty()
                && !required.isEmpty()
                && required.isComponentsPatchEmpty()
                && candidate.is(required.getItem())
                && hasOnlyCosmeticData(candidate);
    }

    static boolean hasOnlyCosmeticData(ItemStack stack) {
        for (var component : stack.getComponentsPatch().entrySet()) {
            if (!COSMETIC_COMPONENTS.contains(component.getKey())) {
                return false;
            }
        }
        return true;
    }

    /** Count the items in the main inventory that could be consumed for {@code required}. */
    public static long countConsumable(Inventory inventory, ItemStack required) {
        long count = 0;
        // Only the main item slots count; armour and the offhand are ignored.
        for (ItemStack item : inventory.items) {
            if (canConsume(item, required)) {
                count += item.getCount();
            }
        }
        return count;
    }

    /**
     * Consume {@code required} items from a player inventory, taking exact matches first and
     * cosmetic-only variants after them. Nothing is taken if the inventory holds too few.
     */
    public static boolean consumeFromInventory(Inventory inventory, ItemStack required) {
        // The count check comes first, so a shortfall takes nothing at all.
        if (countConsumable(inventory, required) < required.getCount()) {
            return false;
        }
        int remaining = required.getCount();
        boolean[] passes = {true, false};
        for (boolean exactPass : passes) {
            for (ItemStack item : inventory.items) {
                // This break ends only the current pass. The second pass then breaks at once.
                if (remaining <= 0) {
                    break;
                }
                if (exactPass ? !matchesExact(item, required) : !canConsume(item, required)) {
                    continue;
                }
                int take = Math.min(remaining, item.getCount());
                item.shrink(take);
                remaining -= take;
            }
        }
        inventory.setChanged();
        return true;
    }

    public static boolean isSameMaterial(ItemStack first, ItemStack second) {
        return ItemStack.isSameItemSameComponents(first, second);
    }

    static boolean matchesExact(ItemStack actual, ItemStack required) {
        return !actual.isEmpty() && !required.isEmpty() && isSameMaterial(actual, required);
    }

    /** Tries the network extractor first and the inventory extractor only if it fails. */
    static boolean consumeExactWithPriority(
            ItemStack required,
            java.util.function.Predicate<ItemStack> mod,
            java.util.function.Predicate<ItemStack> vanilla) {
        // Each extractor gets its own copy. The inventory is tried only if the network extractor
        // reports failure.
        return mod.test(required.copy()) || vanilla.test(required.copy());
    }

    /**
     * Withdraws {@code required} from external storage, which returns the part it could not
     * supply; that remainder is taken from the inventory. If the inventory cannot cover it, the
     * external withdrawal is refunded and false is returned.
     */
    static boolean consumeAcrossSources(
            ItemStack required,
            java.util.function.Function<ItemStack, ItemStack> external,
            java.util.function.Predicate<ItemStack> vanilla,
            java.util.function.Consumer<ItemStack> externalRefund,
            java.util.function.BiConsumer<ItemStack, StorageIntegrationException> onStorageFailure) {
        ItemStack remainder;
        try {
            remainder = Objects.requireNonNull(
                    external.apply(required.copy()),
                    "External item source returned null extraction remainder");
        } catch (StorageIntegrationException failure) {
            // Items the failed adapter had already detached are caller-owned; settle them before
            // the failure continues outward.
            ItemStack uncertain = failure.callerOwned();
            // Items already detached are settled with the failed adapter excluded, before the
            // failure is rethrown.
            if (!uncertain.isEmpty()) onStorageFailure.accept(uncertain, failure);
            throw failure;
        }
        if (remainder.isEmpty()) return true;
        // A remainder must be the same material and no larger than the request. Anything else
        // means the storage accounting cannot be trusted.
        if (!matchesExact(remainder, required) || remainder.getCount() > required.getCount()) {
            throw new IllegalStateException(
                    "External item source returned an invalid extraction remainder");
        }
        // The inventory either covers the whole remainder or takes nothing.
        if (vanilla.test(remainder.copy())) return true;
        // This is what storage already supplied. Example: required 16 with a remainder of 6 means
        // 10 go back to storage.
        int settled = required.getCount() - remainder.getCount();
        if (settled > 0) {
            ItemStack refund = required.copy();
            refund.setCount(settled);
            externalRefund.accept(refund);
        }
        return false;
    }

    /**
     * Turns one abstract requirement into an actual consumed stack. The exact stack is tried first,
     * then configured alternatives, then accepted stored variants, with the fallback last. Returns
     * the consumed stack, or empty if none could be consumed.
     */
    static ItemStack acquireRequirement(
            ItemRequirement requirement,
            java.util.function.Predicate<ItemStack> consume,
            java.util.function.Function<ItemStack, List<ItemStack>> variants) {
        ItemStack exact = requirement.exact();
        // Each attempt receives a copy, so a consumer that mutates its argument cannot alter the
        // requirement's stacks.
        if (consume.test(exact.copy())) {
            return exact;
        }
        for (ItemStack alternative : requirement.alternatives()) {
            if (consume.test(alternative.copy())) return alternative;
        }
        // A null variants setting means no variant substitution is tried.
        if (requirement.variants() != null) {
            for (ItemStack candidate : variants.apply(exact)) {
                // Variants arrive with count 1 and are scaled up to the requirement's count.
                ItemStack actual = candidate.copyWithCount(exact.getCount());
                // The exact material was already tried, and variants the requirement rejects are
                // skipped.
                if (isSameMaterial(actual, exact) || !requirement.acceptsVariant(actual)) continue;
                if (consume.test(actual.copy())) return actual;
            }
        }
        ItemStack fallback = requirement.fallback();
        // An empty fallback means there is no last resort.
        return !fallback.isEmpty() && consume.test(fallback.copy()) ? fallback : ItemStack.EMPTY;
    }

    /** Records the stacks consumed and the requirements missed during one transaction. */
    public static final class Acquisition implements lu.zendarix.matter_manipulator.api.ItemAcquirer {

        private final boolean creative;
        private final java.util.function.Predicate<ItemStack> consume;
        private final java.util.function.Function<ItemStack, List<ItemStack>> variants;
        private final Consumer<ItemStack> refund;
        private final java.util.function.BiConsumer<ItemStack, StorageIntegrationException>
                failureRefund;
        private final List<ItemStack> consumed = new ArrayList<>();
        private final List<ItemRequirement> missing = new ArrayList<>();

        public Acquisition(ServerPlayer player, ItemStack tool) {
            // A null player counts as non-creative.
            this(player != null && player.getAbilities().instabuild,
                    item -> consumeForPlacement(player, tool, item),
                    exact -> variants(player, tool, exact),
                    item -> giveOrDrop(player, tool, item),
                    (item, failure) -> settleAfterStorageFailure(player, tool, item, failure));
        }

        public Acquisition(
                java.util.function.Predicate<ItemStack> consume, Consumer<ItemStack> refund) {
            // With this constructor, a storage failure is refunded the same way as a plain miss.
            this(false, consume, exact -> List.of(), refund, (item, failure) -> refund.accept(item));
        }

        public Acquisition(
                java.util.function.Predicate<ItemStack> consume,
                Consumer<ItemStack> refund,
                java.util.function.BiConsumer<ItemStack, StorageIntegrationException>
                        failureRefund) {
            this(false, consume, exact -> List.of(), refund, failureRefund);
        }

        private Acquisition(
                boolean creative,
                java.util.function.Predicate<ItemStack> consume,
                java.util.function.Function<ItemStack, List<ItemStack>> variants,
                Consumer<ItemStack> refund,
                java.util.function.BiConsumer<ItemStack, StorageIntegrationException>
                        failureRefund) {
            this.creative = creative;
            this.consume = Objects.requireNonNull(consume, "extractor");
            this.variants = variants;
            this.refund = Objects.requireNonNull(refund, "refund");
            this.failureRefund = Objects.requireNonNull(failureRefund, "failureRefund");
        }

        @Override
        public ItemStack acquire(ItemRequirement requirement) {
            // Creative mode withdraws nothing and records nothing in either list.
            if (creative) {
                return requirement.exact();
            }
            ItemStack actual = acquireRequirement(requirement, consume, variants);
            if (!actual.isEmpty()) {
                // The ledger keeps its own copy, so changes to the returned stack do not alter
                // what a refund will give back.
                consumed.add(actual.copy());
                return actual;
            }
            missing.add(requirement);
            return ItemStack.EMPTY;
        }

        public List<ItemStack> consumed() {
            // Callers receive copies and cannot change the ledger.
            return consumed.stream().map(ItemStack::copy).toList();
        }

        public List<ItemRequirement> missing() {
            return List.copyOf(missing);
        }

        /**
         * Returns every consumed stack and clears the ledger. A creative acquisition records
         * nothing and therefore has nothing to return.
         */
        public void refund() {
            consumed.forEach(item -> refund.accept(item.copy()));
            consumed.clear();
        }

        public void refundAfterStorageFailure(StorageIntegrationException failure) {
            // The ledger is cleared afterwards, so a second refund call returns nothing twice.
            consumed.forEach(item -> failureRefund.accept(item.copy(), failure));
            consumed.clear();
        }
    }
}
