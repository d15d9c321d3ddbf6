/*
 * Exposes a static front for one integration registry. initialize builds the registry from the
 * built-in integrations of whichever supported mods are loaded, then from third-party callbacks.
 * Most other methods forward straight to it through get, which throws until a build has succeeded.
 * commonSetup runs initialize as deferred setup work and then AE2's extra setup. reconfiguration
 * is computed here without the registry, and clearServerState and playerLoggedOut skip the
 * registry when it is absent.
 */
package lu.zendarix.matter_manipulator.common.integration;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.api.IntegrationContext;
import lu.zendarix.matter_manipulator.api.IntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.ItemDemand;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.api.PlacementPurpose;
import lu.zendarix.matter_manipulator.api.PlacementRequirements;
import lu.zendarix.matter_manipulator.common.integration.ae2.Ae2Integration;
import lu.zendarix.matter_manipulator.common.integration.domumornamentum.DomumOrnamentumIntegration;
import lu.zendarix.matter_manipulator.common.integration.fluxnetworks.FluxNetworksIntegration;
import lu.zendarix.matter_manipulator.common.integration.framedblocks.FramedBlocksIntegration;
import lu.zendarix.matter_manipulator.common.integration.gtceu.GtceuIntegration;
import lu.zendarix.matter_manipulator.common.integration.laserio.LaserIoIntegration;
import lu.zendarix.matter_manipulator.common.integration.littletiles.LittleTilesIntegration;
import lu.zendarix.matter_manipulator.common.integration.projectred.ProjectRedIntegration;
import lu.zendarix.matter_manipulator.common.integration.rechiseled.RechiseledIntegration;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jetbrains.annotations.Nullable;

public final class IntegrationDispatcher {
	/**
	 * Volatile, so threads that read it outside initialize's lock, through get or the
	 * null-tolerant methods, see the registry once it is assigned.
	 */
	static volatile IntegrationRegistry registry;
	/**
	 * Written only inside the synchronized initialize and read by generation() without a lock.
	 */
	static volatile int generation;

	private IntegrationDispatcher() {}

	/** Builds the registry from the built-in integrations of loaded mods and third-party registrations. */
	public static synchronized void initialize() {
		// Returns at once after a successful build. If an earlier build threw, registry is still
		// null, and the retry fails in IntegrationRegistration.close because registration was
		// already closed.
		if (registry != null) return;
		// Closing before anything is registered means no later register call can add a callback
		// after this snapshot.
		List<Consumer<IntegrationRegistrar>> registrations = IntegrationRegistration.close();
		IntegrationRegistry.Builder builder = IntegrationRegistry.builder();
		try {
			ModList mods = ModList.get();
			// Built-in integrations go in first, in this fixed order, and third-party callbacks
			// run after them on the same builder.
			if (mods.isLoaded("ae2")) Ae2Integration.register(builder);
			if (mods.isLoaded("gtceu")) GtceuIntegration.register(builder);
			if (mods.isLoaded("fluxnetworks")) FluxNetworksIntegration.register(builder);
			if (mods.isLoaded("framedblocks")) FramedBlocksIntegration.register(builder);
			if (mods.isLoaded("laserio")) LaserIoIntegration.register(builder);
			if (projectRedLoaded(mods)) ProjectRedIntegration.register(builder);
			if (mods.isLoaded("littletiles")) LittleTilesIntegration.register(builder);
			if (mods.isLoaded("rechiseled")) RechiseledIntegration.register(builder);
			if (mods.isLoaded("domum_ornamentum")) DomumOrnamentumIntegration.register(builder);
			// Third-party callbacks run in the order they were registered; one that throws aborts
			// the whole build.
			registrations.forEach(registration -> registration.accept(builder));
			// registry is assigned only after every registration has returned, so a throw anywhere
			// above leaves it null and get keeps refusing calls.
			registry = builder.build();
			generation++;
		} finally {
			// Runs on success and failure alike; on success it runs after build has produced the
			// registry.
			builder.freeze();
		}
		// Reached only when the build did not throw, so the summary is logged once, for the
		// successful build; the flags repeat the load checks used above.
		ModList mods = ModList.get();
		MatterManipulator.LOGGER.info(
				"Matter Manipulator integrations initialized: AE2={}, GTCEu={}, Flux={}, FramedBlocks={}, "
						+ "LaserIO={}, ProjectRed={}, LittleTiles={}, Rechiseled={}, DomumOrnamentum={}",
				mods.isLoaded("ae2"), mods.isLoaded("gtceu"), mods.isLoaded("fluxnetworks"),
				mods.isLoaded("framedblocks"), mods.isLoaded("laserio"), projectRedLoaded(mods),
				mods.isLoaded("littletiles"), mods.isLoaded("rechiseled"),
				mods.isLoaded("domum_ornamentum"));
	}

	/** The ProjectRed integration needs both CB Multipart and ProjectRed Core. */
	private static boolean projectRedLoaded(ModList mods) {
		return mods.isLoaded("cb_multipart") && mods.isLoaded("projectred_core");
	}

	public static void commonSetup(FMLCommonSetupEvent event) {
		// enqueueWork defers the body as work of the common setup event instead of running it
		// inside the handler, and AE2's own setup runs only after initialize has built the
		// registry.
		event.enqueueWork(() -> {
			initialize();
			ModList mods = ModList.get();
			if (mods.isLoaded("ae2")) Ae2Integration.commonSetup();
		});
	}

	/**
	 * This and every forwarder below call get(), so they throw IllegalStateException if used
	 * before initialize has built the registry.
	 */
	public static CompoundTag capture(ServerLevel level, BlockPos pos, BlockState state) {
		return get().capture(level, pos, state);
	}

	public static CompoundTag capture(ServerLevel level, BlockPos pos, BlockState state, @Nullable BoundingBox area) {
		return get().capture(level, pos, state, area);
	}

	/** Captures integration data for a block that is exchanged from the source state to the target state. */
	public static CompoundTag captureExchange(ServerLevel level, BlockPos pos, BlockState sourceState,
			BlockState targetState) {
		return get().captureExchange(level, pos, sourceState, targetState);
	}

	/**
	 * Returns the registry's per-integration report for the payloads in data; player,
	 * storedItemsSink and purpose are passed through unchanged.
	 */
	public static IntegrationApplyReport apply(ServerLevel level, BlockPos pos, ServerPlayer player,
			CompoundTag data, Consumer<ItemStack> storedItemsSink, PlacementPurpose purpose) {
		return get().apply(level, pos, player, data, storedItemsSink, purpose);
	}

	/**
	 * Answered entirely by the registry; reconfiguration below is the local helper that picks out
	 * which desired payloads differ from current.
	 */
	public static boolean canReconfigure(BlockState existing, CompoundTag current, CompoundTag desired) {
		return get().canReconfigure(existing, current, desired);
	}

	/**
	 * The result is marked nullable, so callers must handle null as well as an empty set.
	 */
	public static @Nullable Set<BlockPos> additionalChangedPositions(ServerLevel level, BlockPos start,
			BlockState targetState, CompoundTag data, PlacementPurpose purpose) {
		return get().additionalChangedPositions(level, start, targetState, data, purpose);
	}

	/** Returns copies of the desired payloads that differ from the current ones. */
	public static CompoundTag reconfiguration(CompoundTag current, CompoundTag desired) {
		CompoundTag result = new CompoundTag();
		for (String key : desired.getAllKeys()) {
			Tag value = desired.get(key);
			// For an absent key current.get returns null, which never equals a real value, so new
			// keys are always copied in; the copy keeps later edits to the result out of desired.
			if (!value.equals(current.get(key))) result.put(key, value.copy());
		}
		return result;
	}

	/**
	 * The overload without a purpose goes to the registry's own four-argument form, not to the
	 * overload below.
	 */
	public static PreparedPlacement preparePlacement(ServerPlayer player, ItemStack tool,
			BlockState target, CapturedBlock payload) {
		return get().preparePlacement(player, tool, target, payload);
	}

	public static PreparedPlacement preparePlacement(ServerPlayer player, ItemStack tool,
			BlockState target, CapturedBlock payload, PlacementPurpose purpose) {
		return get().preparePlacement(player, tool, target, payload, purpose);
	}

	public static CompoundTag transform(BlockState state, CompoundTag data, ToolTransform transform) {
		return get().transform(state, data, transform);
	}

	/**
	 * strict is passed through; the three-argument overload above calls the registry's
	 * three-argument form instead of choosing a strict value here.
	 */
	public static CompoundTag transform(BlockState state, CompoundTag data, ToolTransform transform, boolean strict) {
		return get().transform(state, data, transform, strict);
	}

	public static CompoundTag portable(BlockState state, CompoundTag data, Runnable failed) {
		return get().portable(state, data, failed);
	}

	public static Optional<BlockState> transformState(BlockState state, ToolTransform transform) {
		return get().transformState(state, transform);
	}

	public static Optional<BlockState> transformStateApproximately(BlockState state, ToolTransform transform) {
		return get().transformStateApproximately(state, transform);
	}

	public static CompoundTag transformBlockEntity(BlockState state, CompoundTag data, ToolTransform transform) {
		return get().transformBlockEntity(state, data, transform);
	}

	public static boolean hasBlockEntityTransform(BlockState state) {
		return get().hasBlockEntityTransform(state);
	}

	public static CompoundTag relocateBlockEntity(IntegrationContext.Relocation relocation, CompoundTag data) {
		return get().relocateBlockEntity(relocation, data);
	}

	public static boolean hasBlockEntityRelocation(BlockState state) {
		return get().hasBlockEntityRelocation(state);
	}

	public static boolean createsTransferredBlockEntity(BlockState state) {
		return get().createsTransferredBlockEntity(state);
	}

	public static @Nullable BlockEntity createTransferredBlockEntity(ServerLevel level, BlockPos pos,
			BlockState state, CompoundTag data) {
		return get().createTransferredBlockEntity(level, pos, state, data);
	}

	public static void afterTransfer(ServerLevel level, BlockPos targetAnchor, boolean committed) {
		get().afterTransfer(level, targetAnchor, committed);
	}

	public static @Nullable Component removalRefusal(BlockState state) {
		return get().removalRefusal(state);
	}

	public static @Nullable Component moveRefusal(ServerLevel level, BlockPos start, BlockState state,
			BoundingBox moved, ToolTransform transform) {
		return get().moveRefusal(level, start, state, moved, transform);
	}

	public static Set<BlockPos> moveGroupPeers(ServerLevel level, BlockPos start, BlockState state,
			BoundingBox fullSelection) {
		return get().moveGroupPeers(level, start, state, fullSelection);
	}

	public static void beforeRemove(ServerLevel level, BlockPos pos, ServerPlayer player,
			boolean collectDrops, Consumer<ItemStack> dropSink) {
		get().beforeRemove(level, pos, player, collectDrops, dropSink);
	}

	public static boolean dropCarriesContents(ServerLevel level, BlockPos pos, ServerPlayer player, ItemStack drop) {
		return get().dropCarriesContents(level, pos, player, drop);
	}

	public static PlacementRequirements placementRequirements(BlockState target, CapturedBlock payload) {
		return get().placementRequirements(target, payload);
	}

	public static boolean isCable(BlockState state) {
		return get().isCable(state);
	}

	/**
	 * template may be null here and in cableRouteRefusal, but prepareCable's template is not
	 * marked nullable.
	 */
	public static boolean canReuseCable(BlockGetter level, BlockPos pos, BlockState existing,
			BlockState target, @Nullable CapturedBlock template) {
		return get().canReuseCable(level, pos, existing, target, template);
	}

	public static @Nullable Component cableRouteRefusal(Level level, BlockPos pos, BlockState target,
			@Nullable CapturedBlock template) {
		return get().cableRouteRefusal(level, pos, target, template);
	}

	/**
	 * The returned CablePreparation reports integration data only when its captured block is
	 * non-null and has compat data.
	 */
	public static CablePreparation prepareCable(ServerLevel level, BlockPos pos,
			BlockState target, Set<Direction> lineDirections, CapturedBlock template) {
		return get().prepareCable(level, pos, target, lineDirections, template);
	}

	public static ItemStack extractItem(ServerPlayer player, ItemStack tool, ItemStack stack) {
		return get().extractItem(player, tool, stack);
	}

	public static ItemStack insertItem(ServerPlayer player, ItemStack tool, ItemStack stack) {
		return get().insertItem(player, tool, stack);
	}

	/**
	 * skippedIntegrations names integrations by ID for the registry to leave out; the
	 * three-argument overload forwards to the registry's own form.
	 */
	public static ItemStack insertItem(ServerPlayer player, ItemStack tool, ItemStack stack,
			Set<ResourceLocation> skippedIntegrations) {
		return get().insertItem(player, tool, stack, skippedIntegrations);
	}

	public static long availableItem(ServerPlayer player, ItemStack tool, ItemStack stack) {
		return get().availableItem(player, tool, stack);
	}

	public static List<ItemStack> storedVariants(ServerPlayer player, ItemStack tool, ItemStack like) {
		return get().storedVariants(player, tool, like);
	}

	public static List<ItemRequirement> collectPlacementRequirements(BlockState target,
			CapturedBlock payload, PlacementPurpose purpose) {
		return get().collectPlacementRequirements(target, payload, purpose);
	}

	public static boolean requestCrafting(ServerPlayer player, ItemStack tool,
			List<ItemDemand> requests) {
		return get().requestCrafting(player, tool, requests);
	}

	/** Advances pending crafting requests. */
	public static void tickCrafting() {
		get().tickCrafting();
	}

	/** Stops transient server work and clears repeated-failure state. */
	public static void clearServerState() {
		// Reads the field once and tolerates null instead of going through get, so shutdown before
		// initialization does not throw; the failure-log set is cleared in either case, so a new
		// session logs failures again.
		IntegrationRegistry current = registry;
		if (current != null) current.stopCrafting();
		IntegrationFailures.clear();
	}

	/** Releases one player's craft requests without shutting down every integration. */
	public static void playerLoggedOut(UUID playerId) {
		// Uses the same single read and null check as clearServerState, so a logout before
		// initialization does nothing.
		IntegrationRegistry current = registry;
		if (current != null) current.forgetCrafting(playerId);
	}

	/** Incremented each time the registry is built. */
	public static int generation() {
		// Read without a lock; it starts at 0, and initialize raises it only after assigning the
		// registry.
		return generation;
	}

	public static boolean hasBlockIntegration(BlockState state) {
		return get().hasBlockIntegration(state);
	}

	/**
	 * Single gate for every forwarding method: it throws instead of returning null while no
	 * registry has been built.
	 */
	private static IntegrationRegistry get() {
		if (registry == null)
			throw new IllegalStateException("IntegrationDispatcher have not been initialized");

		return registry;
	}
}
