package lu.zendarix.matter_manipulator.common.build;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.common.localization.LocalizationEnum;
import lu.zendarix.matter_manipulator.common.state.BlockStateSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * What it costs to place one block: items to pay, a companion that depends on a primary block beside
 * it, or a reason the block cannot be placed at all.
 */
public sealed interface BlockCost permits BlockCost.Items, BlockCost.Companion, BlockCost.Unsupported {

    /** Resolved by {@link BlockCostRules#resolve}. */
    static BlockCost of(BlockState state) {
        // Every resolution is counted, including those reached through a block state spec.
        PlanStats.count(PlanStats.Counter.BLOCK_COSTS);
        return BlockCostRules.resolve(state);
    }

    static BlockCost of(BlockStateSpec spec) {
        // A spec that cannot be resolved yields an empty result and is reported as UNKNOWN_BLOCK.
        return spec.tryResolve()
            .map(BlockCost::of)
            // A block that cannot be resolved is reported as unknown, not treated as air.
            .orElseGet(() -> unsupported(Reason.UNKNOWN_BLOCK));
    }

    /**
     * A cost of exact item stacks. Every stack must be nonempty.
     */
    static BlockCost items(List<ItemStack> items) {
        Objects.requireNonNull(items, "items");
        // A null or empty stack is rejected here, before it becomes a requirement.
        if (items.stream().anyMatch(stack -> stack == null || stack.isEmpty())) {
            throw new IllegalArgumentException("A placement cost needs nonempty stacks: " + items);
        }
        return new Items(items.stream().map(ItemRequirement::exact).toList());
    }

    static BlockCost unsupported(Reason reason) {
        return new Unsupported(reason);
    }

    boolean placeable();

    /** The items charged for the placement. */
    List<ItemRequirement> requirements();

    /** The requirements as exact stacks. */
    default List<ItemStack> items() {
        // For Unsupported this throws, because requirements() throws. Callers check placeable()
        // first.
        return requirements().stream().map(ItemRequirement::exact).toList();
    }

    /**
     * A cost of at least one item requirement. The list is defensively copied.
     */
    record Items(List<ItemRequirement> requirements) implements BlockCost {

        public Items {
            Objects.requireNonNull(requirements, "requirements");
            // An empty cost is rejected. Only Companion may carry no requirements.
            if (requirements.isEmpty()) {
                throw new IllegalArgumentException("A placement cost needs at least one requirement");
            }
            // The copy means later changes to the caller's list do not show here. List.copyOf also
            // throws on a null element.
            requirements = List.copyOf(requirements);
        }

        @Override
        public boolean placeable() {
            return true;
        }
    }

    /**
     * A block that depends on a primary block in the direction {@code towardsPrimary}, identified by the
     * {@code primary} predicate.
     */
    record Companion(
        Direction towardsPrimary,
        Predicate<BlockState> primary,
        List<ItemRequirement> requirements
    ) implements BlockCost {

        public Companion {
            Objects.requireNonNull(towardsPrimary, "towardsPrimary");
            Objects.requireNonNull(primary, "primary");
            // Unlike Items, an empty list is allowed here. A null list throws from List.copyOf.
            requirements = List.copyOf(requirements);
        }

        public Companion(Direction towardsPrimary, Predicate<BlockState> primary) {
            this(towardsPrimary, primary, List.of());
        }

        @Override
        public boolean placeable() {
            return true;
        }

        public BlockPos primaryPos(BlockPos pos) {
            // The primary block is exactly one step away, in the direction towardsPrimary.
            return pos.relative(towardsPrimary);
        }

        public boolean isPrimary(BlockState state) {
            // A null state is never a primary block, and the predicate is not called for it.
            return state != null && primary.test(state);
        }

        public boolean hasPrimary(BlockGetter level, BlockPos pos) {
            return isPrimary(level.getBlockState(primaryPos(pos)));
        }

        /** The same companion with other requirements. */
        BlockCost.Companion withRequirements(List<ItemRequirement> replacement) {
            // The replacement list is copied by the constructor.
            return new BlockCost.Companion(towardsPrimary, primary, replacement);
        }
    }

    /**
     * A block that cannot be placed, with the reason and an optional more specific description.
     */
    record Unsupported(BlockCost.Reason reason, @Nullable Component detail) implements BlockCost {

        public Unsupported {
            Objects.requireNonNull(reason, "reason");
        }

        public Unsupported(BlockCost.Reason reason) {
            this(reason, null);
        }

        /** The detail if there is one, otherwise the reason's text. */
        public Component describe() {
            // The more specific detail wins over the reason's general text.
            return detail != null ? detail : reason.text();
        }

        @Override
        public boolean placeable() {
            return false;
        }

        @Override
        public List<ItemRequirement> requirements() {
            // An unsupported block has no item cost, so callers must check placeable() before
            // asking for one.
            throw new IllegalStateException("Unsupported placement (" + reason + ") has no item cost");
        }

        @Nullable
        public Component detail() {
            return detail;
        }
    }

    /**
     * Why a block cannot be placed.
     */
    enum Reason implements LocalizationEnum {

        /** Air as a found block: a removal, and not a placement. */
        AIR(false, "air is a removal, not a placement"),

        /** The block is not registered. */
        UNKNOWN_BLOCK(false, "the block is not registered"),

        /** The block has no item to pay with; an integration may supply the items instead. */
        NO_ITEM(true, "it has no item to pay with"),

        FLUID(false, "fluids cannot be created from nothing"),
        FIRE(false, "fire cannot be created from nothing"),
        PORTAL(false, "portals and gateways cannot be placed"),
        MOVING_PISTON(false, "moving piston blocks cannot be placed"),

        /** The block's item cost cannot be derived from its state. */
        NO_FAITHFUL_COST(false, "its item cost cannot be derived from the block"),

        /** The state's growth stage cannot be paid for with items. */
        GROWTH_STAGE(false, "its growth stage cannot be paid for with items"),

        BUCKET_ITEM(false, "its item is a filled bucket"),
        INVALID_STATE(false, "the block state is not valid on its own"),

        /** An integration supplied no items for the block. */
        EMPTY_REPLACEMENT(false, "an integration supplied no items for it");

        private final boolean integrationMayReplace;
        private final String englishText;

        Reason(boolean integrationMayReplace, String englishText) {
            this.integrationMayReplace = integrationMayReplace;
            this.englishText = englishText;
        }

        /**
         * Whether an integration may supply the items instead.
         */
        public boolean integrationMayReplace() {
            return integrationMayReplace;
        }

        @Override
        public String getTranslationKey() {
            // Locale.ROOT keeps the key the same under any default locale. For example,
            // NO_FAITHFUL_COST gives "matter_manipulator.block_cost.no_faithful_cost".
            return "matter_manipulator.block_cost." + this.name().toLowerCase(Locale.ROOT);
        }

        @Override
        public String getEnglishText() {
            return englishText;
        }
    }
}
