package lu.zendarix.matter_manipulator.common.build;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * What will happen to a block that already exists where a change wants another.
 */
public record PlacementDecision(Action action, @org.jetbrains.annotations.Nullable SkipReason reason, @Nullable Component detail) {
	/**
	 * Decisions without a detail component, including the shared constants below.
	 */
	PlacementDecision(Action action, @org.jetbrains.annotations.Nullable SkipReason reason) {
		this(action, reason, null);
	}

	public static PlacementDecision skip(SkipReason reason) {
		return new PlacementDecision(Action.SKIP, reason);
	}

	public static PlacementDecision skip(SkipReason reason, Component detail) {
		return new PlacementDecision(Action.SKIP, reason, detail);
	}

	public boolean skipped() {
		return this.action == Action.SKIP;
	}

	private static final PlacementDecision PLACE = new PlacementDecision(Action.PLACE, null);
	private static final PlacementDecision REPLACE = new PlacementDecision(Action.REPLACE, null);
	private static final PlacementDecision REMOVE = new PlacementDecision(Action.REMOVE, null);
	private static final PlacementDecision NOOP = new PlacementDecision(Action.NOOP, null);
	private static final PlacementDecision RECONFIGURE = new PlacementDecision(Action.RECONFIGURE, null);

	/** A mod block whose replaceability check throws, reported once per block rather than once per use. */
	private static final Set<String> REPLACEABILITY_FAILURES = ConcurrentHashMap.newKeySet();

	/**
	 * Whether {@code existing} may be replaced when placing {@code target} in the given context.
	 * A block never counts as replaceable by itself.
	 */
	static boolean replaceable(BlockState existing, BlockState target, Supplier<BlockPlaceContext> context) {
		// The cheap state check runs first, so the placement context is only built when it is
		// needed.
		if (!existing.canBeReplaced() || existing.is(target.getBlock())) return false;

		try {
			// Building the context happens inside the try, so a failure there is also treated as
			// not replaceable.
			return existing.canBeReplaced(context.get());
		} catch (RuntimeException exception) {
			// Treat a failing check as "not replaceable" and report it once per block.
			var id = BuiltInRegistries.BLOCK.getKey(existing.getBlock()).toString();
			// add is true only for the first failure of an id. The concurrent set keeps that
			// once-only report across threads.
			if (REPLACEABILITY_FAILURES.add(id)) {
				MatterManipulator.LOGGER.error(
						"{} failed to answer canBeReplaced; treating it as not replaceable", id, exception);
			}
			return false;
		}
	}

	/** What the decision does to the block. */
	public enum Action {PLACE, REPLACE, REMOVE, NOOP, RECONFIGURE, SKIP}

	/**
	 * The outcome of comparing an existing block's configuration with the captured one, once the
	 * states already match.
	 */
	public enum Configuration {
		SAME, RECONFIGURABLE, DIFFERS
	}

	/**
	 * What the world looks like where the block is going.
	 *
	 * @param replaceable         whether the existing block may be replaced by the target
	 * @param manipulable         whether policy allows touching the existing block
	 * @param removalRefusal      why an integration refuses removing the block, if it does
	 */
	public record Existing(BlockState state, boolean replaceable, boolean manipulable,
							@Nullable Component removalRefusal) {
		public Existing(BlockState state, boolean replaceable, boolean manipulable) {
			this(state, replaceable, manipulable, null);
		}

		public static Existing at(Level level, Player player, BlockPos pos, BlockState target) {
			PlanStats.count(PlanStats.Counter.EXISTING_READS);
			var state = level.getBlockState(pos);
			// Air is replaceable and manipulable without asking the policy or integrations.
			if (state.isAir()) return new Existing(state, true, true);

			return new Existing(
					state,
					PlacementDecision.replaceable(state, target, () -> {
						// An air target uses an empty stack. The simulated click hits the block's
						// centre, faces up and uses the main hand.
						var item = target.isAir() ? ItemStack.EMPTY : new ItemStack(target.getBlock());
						var hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
						return new BlockPlaceContext(level, player, InteractionHand.MAIN_HAND, item, hit);
					}),
					BlockPolicy.canManipulate(level, pos, state),
					IntegrationDispatcher.removalRefusal(state)
			);
		}
	}

	/**
	 * Decides placing {@code target} over the existing block, given how their configurations compare.
	 */
	public static PlacementDecision place(Existing existing, BlockState target, Configuration configuration,
										   RemoveMode removeMode, boolean tierCanRemove) {
		// Target policy is checked first, so a forbidden target is skipped even where nothing
		// would change.
		if (!BlockPolicy.canManipulate(target)) return skip(SkipReason.POLICY);

		var identical = existing.state().equals(target);
		// Same state: nothing to do when configured alike, or re-apply the captured configuration
		// when the block supports it.
		if (identical && configuration == Configuration.SAME) return NOOP;
		if (identical && configuration == Configuration.RECONFIGURABLE) return RECONFIGURE;
		// Air is filled without removing anything.
		if (existing.state().isAir()) return PLACE;
		// A same-state block whose configuration differs is skipped with CONFIGURATION_DIFFERS
		// instead of the remove-mode reason. Policy, tier and refusal reasons still apply.
		return clear(existing, removeMode, tierCanRemove, identical ? SkipReason.CONFIGURATION_DIFFERS : null, REPLACE);
	}

	/**
	 * As {@link #place}, treating the configuration as differing for cables and as the same otherwise.
	 */
	public static PlacementDecision placeCable(Existing existing, BlockState target, boolean cable,
												RemoveMode removeMode, boolean tierCanRemove) {
		// A same-state cable goes through the removal checks; any other same-state block is a
		// NOOP.
		return place(existing, target, cable ? Configuration.DIFFERS : Configuration.SAME,
				removeMode, tierCanRemove);
	}

	/**
	 * Whether a moved block may land in the cell; {@code canSwap} allows replacing an obstacle.
	 */
	public static PlacementDecision moveDestination(Existing existing, RemoveMode removeMode, boolean canSwap) {
		if (existing.state().isAir()) return PLACE;
		if (!existing.manipulable()) return skip(SkipReason.POLICY);
		// A refused removal only stops the move when no swap is possible.
		if (existing.removalRefusal() != null && !canSwap)
			return skip(SkipReason.REMOVAL_REFUSED, existing.removalRefusal());

		// Mode NONE refuses even replaceable blocks. This check comes before replaceability.
		if (removeMode == RemoveMode.NONE) return skip(SkipReason.REMOVE_MODE_NONE);
		if (existing.replaceable()) return REPLACE;
		// Under other modes a non-replaceable obstacle is cleared only by a swap.
		if (removeMode == RemoveMode.REPLACEABLE) return skip(SkipReason.NOT_REPLACEABLE);

		if (canSwap) return REPLACE;
		return skip(SkipReason.OBSTRUCTED);
	}

	/**
	 * Remove mode plays no part here; only policy, tier and integration refusal can stop the
	 * exchange.
	 */
	public static PlacementDecision exchange(Existing existing, BlockState expected, BlockState target, boolean tierCanRemove) {
		if (!BlockPolicy.canManipulate(target)) return skip(SkipReason.POLICY);

		// The cell must still hold the state the exchange was planned against, and this is checked
		// before anything else.
		if (!existing.state().equals(expected)) return skip(SkipReason.WORLD_CHANGED);
		if (existing.state().equals(target)) return NOOP;
		// Filling air is an addition, not a replacement.
		if (existing.state().isAir()) return PLACE;
		if (!existing.manipulable()) return skip(SkipReason.POLICY);
		if (!tierCanRemove) return skip(SkipReason.TIER_CANNOT_REMOVE);
		if (existing.removalRefusal() != null) return skip(SkipReason.REMOVAL_REFUSED, existing.removalRefusal());

		// An air target means the exchange removes the block.
		return target.isAir() ? REMOVE : REPLACE;
	}

	/**
	 * Removing goes through the same checks as replacing.
	 */
	public static PlacementDecision remove(Existing existing, RemoveMode removeMode, boolean tierCanRemove) {
		// Removing air has nothing to do.
		if (existing.state().isAir()) return NOOP;
		return clear(existing, removeMode, tierCanRemove, null, REMOVE);
	}

	/**
	 * Checks run in this order: policy, remove mode, tier, then integration refusal. modeReason
	 * replaces only the two remove-mode reasons.
	 */
	private static PlacementDecision clear(Existing existing, RemoveMode removeMode, boolean tierCanRemove,
	                                        @Nullable SkipReason modeReason, PlacementDecision allowed) {
		if (!existing.manipulable()) return skip(SkipReason.POLICY);
		if (removeMode == RemoveMode.NONE) return skip(modeReason != null ? modeReason : SkipReason.REMOVE_MODE_NONE);
		if (removeMode == RemoveMode.REPLACEABLE && !existing.replaceable())
			return skip(modeReason != null ? modeReason : SkipReason.NOT_REPLACEABLE);

		if (!tierCanRemove) return skip(SkipReason.TIER_CANNOT_REMOVE);
		// An integration's refusal to remove the block is checked last.
		if (existing.removalRefusal() != null) return skip(SkipReason.REMOVAL_REFUSED, existing.removalRefusal());

		return allowed;
	}

	public static PlacementDecision of(ServerLevel level, ServerPlayer player, BlockChange change, RemoveMode removeMode, boolean tierCanRemove) {
		PlanStats.count(PlanStats.Counter.DECISIONS);
		var pos = change.pos();
		// Replaceability for a removal is judged as if placing air.
		if (change.kind() == BlockChange.Kind.REMOVE) {
			var air = Blocks.AIR.defaultBlockState();
			Existing existing = Existing.at(level, player, pos, air);
			return change.exchanged() != null
					? exchange(existing, change.exchanged(), air, tierCanRemove)
					: remove(existing, removeMode, tierCanRemove);
		}

		// Only removals and placements have a decision; any other kind is a caller error.
		if (change.kind() != BlockChange.Kind.PLACE && change.kind() != BlockChange.Kind.PLACE_CAPTURED)
			throw new IllegalArgumentException("No placement decision for " + change.kind());

		var resolved = change.target().tryResolve();
		// An air target counts as unknown, so clearing a cell has to go through REMOVE.
		if (resolved.isEmpty() || resolved.get().isAir()) return skip(SkipReason.UNKNOWN_BLOCK);

		var target = resolved.get();
		Existing existing = Existing.at(level, player, pos, target);
		if (change.exchanged() != null) return exchange(existing, change.exchanged(), target, tierCanRemove);

		// Configuration is compared only when the states already match.
		var configuration = existing.state().equals(target)
				? configuration(level, pos, existing.state(), change.captured())
				: Configuration.DIFFERS;

		return place(existing, target, configuration, removeMode, tierCanRemove);
	}

	private static Configuration configuration(ServerLevel level, BlockPos pos, BlockState existing, @Nullable CapturedBlock captured) {
		// With no captured data there is nothing to compare. Block entity data always counts as
		// differing and is never reconfigured.
		if (captured == null || (!captured.hasBlockEntity() && !captured.hasCompat())) return Configuration.SAME;
		if (captured.hasBlockEntity()) return Configuration.DIFFERS;

		var live = IntegrationDispatcher.capture(level, pos, existing);
		var desired = captured.compat();

		// Matching integration data needs no work. Otherwise the integration decides whether the
		// block can be reconfigured in place.
		if (live.equals(desired)) return Configuration.SAME;
		return IntegrationDispatcher.canReconfigure(existing, live, desired)
				? Configuration.RECONFIGURABLE
				: Configuration.DIFFERS;
	}
}
