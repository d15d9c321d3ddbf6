/*
 * Compiles a selected region or a blueprint into a copy build plan, spread over many budgeted
 * slices. A Source holds one captured state per cell, read from the world one cell per budget unit
 * or filled all at once from a blueprint. Validation and check passes re-read world cells; each
 * change bumps the source version, which sends the compilation back to assembly. The inner
 * Assembly turns the captures into transformed, stacked placements and passes them through a
 * placement checker. advance drives the stages, and next() works out the stage again from the
 * shared counters on every pass, so promote and requestCheck can reopen a READY compilation.
 */
package lu.zendarix.matter_manipulator.common.build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lu.zendarix.matter_manipulator.api.PlacementPurpose;
import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.manipulator.ToolTransform;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/** Resumable copy compilation: reads source blocks from the world or a blueprint, transforms them, and finishes in bounded slices. */
public final class CopyCompilation {
	/** After this many validation rounds with changes, validation reads the whole source at once to guarantee progress. */
	static final int MAX_CHANGED_ROUNDS = 3;

	private final Source source;
	private final CompiledPlans.Key key;
	private final ToolTransform transform;
	private final BlockPos destination;
	private final int maxOperations;
	private Stage stage;
	/**
	 * Set by promote and cleared once READY is reached; while it is set, a world source must pass
	 * a full VALIDATE round before the result counts.
	 */
	private boolean authoritative;
	private boolean validated;
	private boolean checkRequested;
	/**
	 * One-shot flag: set when an authoritative run reaches READY, consumed by takeExact or dropped
	 * by expireExact.
	 */
	private boolean exact;
	private int changedRounds;
	private long steps;
	/**
	 * cursor is the position within the current VALIDATE or CHECK pass, and cursorStage is the
	 * stage it belongs to; advance resets cursor whenever they differ.
	 */
	private Stage cursorStage;
	private int cursor;
	private boolean roundChanged;
	@Nullable
	private Assembly assembly;
	@Nullable
	private BuildPlanner.Result result;
	/**
	 * Starts at -1 so that no result matches the initial source version 0.
	 */
	private int resultVersion = -1;
	@Nullable
	private Component failure;

	CopyCompilation(Source source, CompiledPlans.Key key, ToolTransform transform, BlockPos destination, int maxOperations) {
		this.source = source;
		this.key = key;
		this.transform = transform;
		this.destination = destination;
		this.maxOperations = maxOperations;
		// A blueprint source starts with read equal to volume and is not from the world, so it
		// begins at ASSEMBLE.
		this.stage = next();
	}

	/** Returns the captured source. */
	public Source source() {
		return source;
	}

	CompiledPlans.Key key() {
		return key;
	}

	public Stage stage() {
		return stage;
	}

	@Nullable
	BuildPlanner.Result result() {
		return result;
	}

	public boolean ready() {
		return stage == Stage.READY;
	}

	public long steps() {
		return steps;
	}

	public boolean authoritative() {
		return authoritative;
	}

	@Nullable
	Component failure() {
		return failure;
	}

	/**
	 * Returns false when already authoritative. If next() is READY at once, no stage change will
	 * ever happen inside advance, so the exact result is granted here directly.
	 */
	boolean promote() {
		if (authoritative) {
			return false;
		}
		authoritative = true;
		validated = false;
		changedRounds = 0;
		stage = next();
		if (stage == Stage.READY) {
			exact = true;
			authoritative = false;
		}
		return true;
	}

	/**
	 * Has an effect only from READY; for a blueprint source next() skips CHECK and goes back to
	 * READY, because the result still matches.
	 */
	void requestCheck() {
		if (stage == Stage.READY) {
			checkRequested = true;
			stage = next();
		}
	}

	boolean takeExact() {
		boolean taken = exact;
		exact = false;
		return taken;
	}

	void expireExact() {
		exact = false;
	}

	/**
	 * Estimates the work units left, using the same units that the stages count. Example: volume
	 * 1000, read 400, pending validation not yet started, no assembly, captured 300, stackCount 2:
	 * 600 + 1000 + (1000 + 2·900·2) = 6200. The 900 assumes that every unread cell will be
	 * captured.
	 */
	long remaining() {
		if (stage == Stage.READY) {
			return 0;
		}
		long left = source.volume - source.read;
		if (source.fromWorld() && ((authoritative && !validated) || checkRequested)) {
			left += source.volume - (cursorStage == stage ? cursor : 0);
		}
		if (result == null || resultVersion != source.version) {
			int captured = source.captured + (source.volume - source.read);
			left += assembly == null ? source.volume + 2L * captured * transform.stackCount()
					: assembly.total() - assembly.done();
		}
		return left;
	}

	/** Progress message for the current stage. */
	Component progress() {
		return switch (stage) {
			case SNAPSHOT -> MMMessage.COMPILING_SOURCE.text(count(source.read), count(source.volume));
			case VALIDATE, CHECK -> MMMessage.COMPILING_VERIFY.text(
					count(cursorStage == stage ? cursor : 0), count(source.volume));
			case ASSEMBLE, READY -> {
				long done = assembly == null ? 0 : assembly.done();
				long total = assembly == null ? source.volume : assembly.total();
				yield MMMessage.COMPILING_PLAN.text(count(done), count(total));
			}
		};
	}

	/**
	 * Locale.ROOT keeps the grouping separator a comma, e.g. 1234567 becomes "1,234,567".
	 */
	private static String count(long value) {
		return String.format(Locale.ROOT, "%,d", value);
	}

	/**
	 * Returns true when the compilation is READY or has failed (failure set), and false when the
	 * slice ran out mid-stage. Stages that finish inside one slice chain on within the same call.
	 */
	boolean advance(ServerLevel level, PreparationBudget.Slice slice) {
		PlanStats.count(PlanStats.Counter.COMPILE_SLICES);
		// Recorded before any reading, so the shortcut below applies only when the whole snapshot
		// ran from index 0 within this single call.
		boolean snapshotStartsHere = source.read == 0;
		slice.open();
		try {
			while (true) {
				Stage previous = stage;
				stage = next();
				// Finishing an authoritative compilation yields one exact result.
				if (stage != previous && stage == Stage.READY && authoritative) {
					exact = true;
					authoritative = false;
					validated = false;
				}
				if (stage == Stage.READY) {
					return true;
				}
				// ASSEMBLE works only on the captured arrays, so it may run while the region is
				// unloaded; every other stage reads the world.
				if (stage != Stage.ASSEMBLE && !loaded(level)) {
					failure = MMMessage.REGION_NOT_LOADED.text();
					return true;
				}
				// validate and check set cursorStage to null when they finish, so a repeated
				// VALIDATE round also restarts at cursor 0 here.
				if (stage != cursorStage) {
					cursorStage = stage;
					cursor = 0;
					roundChanged = false;
				}
				boolean finished = switch (stage) {
					case SNAPSHOT -> snapshot(level, slice);
					case VALIDATE -> validate(level, slice);
					case CHECK -> check(level, slice);
					case ASSEMBLE -> assemble(slice);
					case READY -> true;
				};
				if (!finished) {
					return false;
				}
				if (stage == Stage.SNAPSHOT && snapshotStartsHere) {
					// A snapshot read completely within this call needs no separate validation.
					validated = true;
				}
			}
		} finally {
			slice.close();
		}
	}

	/**
	 * The order sets the priority: unread cells first, then a pending validation, then a pending
	 * check, and only then assembly, unless the result already matches the current version.
	 */
	private Stage next() {
		if (source.read < source.volume) {
			return Stage.SNAPSHOT;
		}
		if (source.fromWorld() && authoritative && !validated) {
			return Stage.VALIDATE;
		}
		if (source.fromWorld() && checkRequested) {
			return Stage.CHECK;
		}
		if (result != null && resultVersion == source.version) {
			return Stage.READY;
		}
		return Stage.ASSEMBLE;
	}

	private boolean loaded(ServerLevel level) {
		// Only x and z bounds are passed, since chunk loading covers whole columns.
		return level.hasChunksAt(source.min.getX(), source.min.getZ(), source.max.getX(), source.max.getZ());
	}

	private boolean snapshot(ServerLevel level, PreparationBudget.Slice slice) {
		long started = PlanStats.start();
		// Each cell costs one budget unit; when the slice runs out mid-way, read keeps the
		// position for the next call.
		while (source.read < source.volume && slice.take()) {
			source.read(level, source.read);
			source.read++;
			steps++;
		}
		PlanStats.end(PlanStats.Section.PLAN_SOURCE, started);
		return source.read == source.volume;
	}

	/** Re-reads the source including integration payloads; after too many changed rounds the whole source is read at once. */
	private boolean validate(ServerLevel level, PreparationBudget.Slice slice) {
		long started = PlanStats.start();
		// Decided only at the start of a round, so a round that began in slices is never switched
		// to an unbounded read part-way through.
		boolean atOnce = changedRounds >= MAX_CHANGED_ROUNDS && cursor == 0;
		// In an at-once round the slice is not consulted, so the whole volume is re-read in this
		// call regardless of budget.
		while (cursor < source.volume && (atOnce || slice.take())) {
			roundChanged |= source.reread(level, cursor, true);
			cursor++;
			steps++;
		}
		PlanStats.end(PlanStats.Section.PLAN_VALIDATE, started);
		if (cursor < source.volume) {
			return false;
		}
		PlanStats.count(PlanStats.Counter.SOURCE_VALIDATIONS);
		cursorStage = null;
		// An at-once round ends validation even if cells changed. Example: with MAX_CHANGED_ROUNDS
		// 3, three changed rounds raise changedRounds to 3, and the fourth round reads everything
		// and sets validated.
		if (roundChanged && !atOnce) {
			changedRounds++;
		} else {
			validated = true;
			// A completed validation also satisfies any pending check, since it compares states as
			// well.
			checkRequested = false;
		}
		return true;
	}

	private boolean check(ServerLevel level, PreparationBudget.Slice slice) {
		long started = PlanStats.start();
		while (cursor < source.volume && slice.take()) {
			// Changes found here still bump the source version and force reassembly, but unlike
			// validation the pass is never repeated.
			source.reread(level, cursor, false);
			cursor++;
			steps++;
		}
		PlanStats.end(PlanStats.Section.PLAN_VALIDATE, started);
		if (cursor < source.volume) {
			return false;
		}
		PlanStats.count(PlanStats.Counter.SOURCE_CHECKS);
		cursorStage = null;
		checkRequested = false;
		return true;
	}

	private boolean assemble(PreparationBudget.Slice slice) {
		// A version change throws away any partial assembly, because its arrays index captures
		// that may have changed.
		if (assembly == null || assembly.version != source.version) {
			assembly = new Assembly(source.version);
		}
		BuildPlanner.Result assembled = assembly.advance(slice);
		if (assembled == null) {
			return false;
		}
		result = assembled;
		resultVersion = assembly.version;
		assembly = null;
		return true;
	}

	/**
	 * Identifies a captured source; a null blueprint marks a source read from the world.
	 */
	public record SourceKey(
			ResourceKey<Level> dimension,
			BlockPos min,
			BlockPos max,
			int integrations,
			@Nullable String blueprint
	) {
	}

	/** One captured copy source, read from the world or filled from a blueprint. */
	public static final class Source {
		final SourceKey key;
		public final BlockPos min;
		public final BlockPos max;
		final BoundingBox selection;
		final int sizeX;
		final int sizeY;
		public final int volume;
		/** Captured states, compared on re-read to detect changes. */
		public final BlockState[] states;
		public final CapturedBlock[] captures;
		/** Deduplicates equal captures so repeated blocks share one instance. */
		private final Map<CapturedBlock, CapturedBlock> distinct = new HashMap<>();
		public int read;
		public int captured;
		/** Bumps after every changed re-read so incremental assembly never mixes old and new observations. */
		int version;
		/** Blueprint cells that could not be resolved or manipulated. */
		int unknown;

		/** Creates an empty source to be read from the world. */
		public Source(SourceKey key) {
			this.key = key;
			this.min = key.min();
			this.max = key.max();
			this.selection = BoundingBox.fromCorners(min, max);
			this.sizeX = max.getX() - min.getX() + 1;
			this.sizeY = max.getY() - min.getY() + 1;
			// The volume is narrowed to int, and both per-cell arrays are sized by it.
			this.volume = (int) BuildPlanner.regionVolume(min, max);
			this.states = new BlockState[volume];
			this.captures = new CapturedBlock[volume];
		}

		/** Fills the source from a blueprint, so no world reads are needed. */
		public Source(SourceKey key, Blueprint source) {
			// Empty blueprint cells are skipped silently; cells that cannot be resolved, resolve
			// to air or cannot be manipulated are counted in unknown. Setting read to volume skips
			// the snapshot stage.
			this(key);
			for (int index = 0; index < volume; index++) {
				if (source.isEmpty(index)) {
					continue;
				}
				CapturedBlock entry = source.at(index);
				BlockState state = entry == null
						? null : entry.state().tryResolve().orElse(null);
				if (state == null || state.isAir() || !BlockPolicy.canManipulate(state)) {
					unknown++;
					continue;
				}
				states[index] = state;
				captures[index] = entry;
				captured++;
			}
			read = volume;
		}

		boolean fromWorld() {
			return this.key.blueprint() == null;
		}

		BlockPos pos(int index) {
			// Cells are ordered x fastest, then y, then z. Example: sizeX 4, sizeY 3, index 17
			// gives x 1, y 4 % 3 = 1, z 4 / 3 = 1, which is the offset (1, 1, 1).
			return min.offset(index % sizeX, (index / sizeX) % sizeY, (index / sizeX) / sizeY);
		}

		public void read(ServerLevel level, int index) {
			BlockPos pos = pos(index);
			BlockState state = level.getBlockState(pos);
			// Air and cells that cannot be manipulated leave the slot null and are not counted.
			// read does not clear a slot, so reread clears it first.
			if (state.isAir() || !BlockPolicy.canManipulate(level, pos, state)) {
				return;
			}
			CapturedBlock capture = BlockCapture.capture(level, pos, CapturePurpose.COPY_TEMPLATE, this.selection);
			// putIfAbsent returns the earlier equal capture if there is one, so equal blocks share
			// a single instance, which the identity caches in Assembly rely on.
			CapturedBlock shared = distinct.putIfAbsent(capture, capture);
			states[index] = state;
			captures[index] = shared != null ? shared : capture;
			captured++;
		}

		/**
		 * Returns true when the cell differs from the stored capture. States are compared by
		 * identity, and a cell that cannot be captured counts as unchanged only if its slot was
		 * empty.
		 */
		boolean reread(ServerLevel level, int index, boolean payloads) {
			BlockPos pos = pos(index);
			BlockState state = level.getBlockState(pos);
			BlockState expected = states[index];
			boolean capturable = !state.isAir() && BlockPolicy.canManipulate(level, pos, state);
			boolean same = capturable ? state == expected : expected == null;
			// Only validation compares integration payloads; checks compare states alone.
			if (same && capturable && payloads && IntegrationDispatcher.hasBlockIntegration(state)) {
				same = captures[index].compatEquals(
						IntegrationDispatcher.capture(level, pos, state, selection));
			}
			if (same) {
				return false;
			}
			PlanStats.count(PlanStats.Counter.SOURCE_REREADS);
			// The cell changed; clear the slot and read it again.
			if (captures[index] != null) {
				captured--;
			}
			states[index] = null;
			captures[index] = null;
			read(level, index);
			version++;
			return true;
		}
	}

	public enum Stage {
		SNAPSHOT,
		VALIDATE,
		CHECK,
		ASSEMBLE,
		READY
	}

	/**
	 * Built against one source version. Its arrays are sized by source.captured at creation, and
	 * it runs three resumable phases in turn: transform the cells, emit the stacked copies, then
	 * check each placement.
	 */
	private final class Assembly {
		final int version;
		private final int stackCount;
		private final int[] sources;
		private final CapturedBlock[] transformed;
		private final IdentityHashMap<CapturedBlock, Optional<CapturedBlock>> transformedBy = new IdentityHashMap<>();
		private final IdentityHashMap<BlockState, Boolean> exactStates =
				new IdentityHashMap<>();
		private final BuildPlanner.PlacementChecker checker;
		private final List<BlockChange> copies;
		private int visited;
		private int count;
		private int unoriented;
		private int approximated;
		private int checked;

		Assembly(int version) {
			this.version = version;
			this.stackCount = transform.stackCount();
			this.sources = new int[CopyCompilation.this.source.captured];
			this.transformed = new CapturedBlock[CopyCompilation.this.source.captured];
			// Capacity is capped at maxOperations + 1, because a larger plan is rejected anyway.
			int expected = (int) Math.min(
					(long) CopyCompilation.this.source.captured * stackCount, maxOperations + 1L);
			this.checker = new BuildPlanner.PlacementChecker(
					true, PlacementCost.INTEGRATIONS, expected);
			this.copies = new ArrayList<>(expected);
		}

		long total() {
			// One unit for each visited cell, plus one for each emitted copy and one for each
			// checked copy; done() counts the same three.
			return CopyCompilation.this.source.volume + 2L * count * stackCount;
		}

		long done() {
			return visited + copies.size() + checked;
		}

		@Nullable
		BuildPlanner.Result advance(PreparationBudget.Slice slice) {
			// Fail early when nothing was captured or the copies would exceed the operation limit.
			if (visited == 0 && count == 0) {
				if (CopyCompilation.this.source.captured == 0) {
					return BuildPlanner.Result.error(MMMessage.NO_MOVABLE_BLOCKS.text());
				}
				if ((long) CopyCompilation.this.source.captured * stackCount > maxOperations) {
					// Reports the first multiple of stackCount above the limit. Example:
					// maxOperations 1000, stackCount 3 gives (333 + 1) · 3 = 1002.
					long projected = ((long) maxOperations / stackCount + 1L) * stackCount;
					return BuildPlanner.Result.error(
							MMMessage.SELECTION_TOO_LARGE_OPERATIONS.text(projected));
				}
			}
			if (visited < CopyCompilation.this.source.volume && !transform(slice)) {
				return null;
			}
			int total = count * stackCount;
			if (copies.size() < total && !emit(slice, total)) {
				return null;
			}
			if (checked < copies.size() && !check(slice)) {
				return null;
			}
			return finish();
		}

		private boolean transform(PreparationBudget.Slice slice) {
			long started = PlanStats.start();
			while (visited < CopyCompilation.this.source.volume && slice.take()) {
				int index = visited++;
				CopyCompilation.this.steps++;
				CapturedBlock capture = CopyCompilation.this.source.captures[index];
				if (capture == null) {
					continue;
				}
				// Keyed by identity, so each shared capture is transformed once; an empty Optional
				// means the block cannot be oriented, and it is counted in unoriented.
				Optional<CapturedBlock> result = transformedBy.computeIfAbsent(
						capture, c -> c.transformed(CopyCompilation.this.transform));
				if (result.isEmpty()) {
					unoriented++;
					continue;
				}
				sources[count] = index;
				transformed[count++] = result.get();
				// Cached per resolved state. A state that the integrations cannot transform
				// exactly is still placed, but it counts as approximated.
				if (!exactStates.computeIfAbsent(capture.state().resolve(), sourceState ->
						IntegrationDispatcher.transformState(
								sourceState, CopyCompilation.this.transform).isPresent())) {
					approximated++;
				}
			}
			PlanStats.end(PlanStats.Section.PLAN_TRANSFORM, started);
			return visited == CopyCompilation.this.source.volume;
		}

		private boolean emit(PreparationBudget.Slice slice, int total) {
			long started = PlanStats.start();
			BlockPos sourceSize = CopyCompilation.this.source.max.subtract(CopyCompilation.this.source.min);
			BlockPos transformedSize = CopyCompilation.this.transform.transformedSize(sourceSize);
			while (copies.size() < total && slice.take()) {
				int next = copies.size();
				// Copy number next takes source entry next % count and stack layer next / count,
				// so the copies are laid out one whole layer at a time. Example: count 5, next 12
				// gives entry 2 in layer 2.
				int index = sources[next % count];
				BlockPos stackOffset = CopyCompilation.this.transform.stackOffset(transformedSize, next / count);
				// Rebuilds the cell offset from min with the same x, y, z ordering as Source.pos.
				BlockPos relative = new BlockPos(index % CopyCompilation.this.source.sizeX,
						(index / CopyCompilation.this.source.sizeX) % CopyCompilation.this.source.sizeY,
						(index / CopyCompilation.this.source.sizeX) / CopyCompilation.this.source.sizeY);
				BlockPos targetPos = CopyCompilation.this.destination.offset(stackOffset)
						.offset(CopyCompilation.this.transform.transformRelative(relative, sourceSize));
				copies.add(BlockChange.placeCaptured(targetPos, transformed[next % count], PlacementPurpose.COPY_TEMPLATE));
				CopyCompilation.this.steps++;
			}
			PlanStats.end(PlanStats.Section.PLAN_TRANSFORM, started);
			return copies.size() == total;
		}

		private boolean check(PreparationBudget.Slice slice) {
			long started = PlanStats.start();
			while (checked < copies.size() && slice.take()) {
				checker.add(copies.get(checked++));
				CopyCompilation.this.steps++;
			}
			PlanStats.end(PlanStats.Section.PLAN_PLACEMENT_CHECK, started);
			return checked == copies.size();
		}

		private BuildPlanner.Result finish() {
			long started = PlanStats.start();
			BuildPlanner.PlacementCheck copyCheck = checker.finish();
			PlanStats.end(PlanStats.Section.PLAN_PLACEMENT_CHECK, started);
			List<BlockChange> changes = copyCheck.changes();
			Component notice = copyCheck.notice();
			if (unoriented > 0) {
				MutableComponent orientationNotice =
						MMMessage.COPY_ORIENTATION_SKIPPED.text(unoriented * stackCount);
				// Notices are joined with a single space; an empty notice is replaced rather than
				// appended to.
				notice = notice.getString().isEmpty()
						? orientationNotice : notice.copy().append(" ").append(orientationNotice);
			}
			if (CopyCompilation.this.source.unknown > 0) {
				MutableComponent unknownNotice = MMMessage.BLUEPRINT_UNKNOWN_SKIPPED
						.text((long) CopyCompilation.this.source.unknown * stackCount);
				notice = notice.getString().isEmpty()
						? unknownNotice : notice.copy().append(" ").append(unknownNotice);
			}
			// The checker may drop copies, so emptiness and the operation limit are checked on its
			// output, not on the emitted list.
			if (changes.isEmpty()) {
				MutableComponent empty = MMMessage.NOTHING_PLACEABLE.text();
				return BuildPlanner.Result.error(notice.getString().isEmpty() ? empty : empty.append(" ").append(notice));
			}
			if (changes.size() > maxOperations) {
				return BuildPlanner.Result.error(
						MMMessage.SELECTION_TOO_LARGE.text(changes.size()));
			}
			// The approximation notice is added only to a successful plan, after both error
			// returns.
			if (approximated > 0) {
				MutableComponent approximatedNotice =
						MMMessage.COPY_ORIENTATION_APPROXIMATED.text(approximated * stackCount);
				notice = notice.getString().isEmpty()
						? approximatedNotice : notice.copy().append(" ").append(approximatedNotice);
			}
			return BuildPlanner.Result.ok(new BuildPlan(CopyCompilation.this.key.dimension(), changes)).withNotice(notice);
		}
	}
}
