/*
 * Runs a build plan against one server level a little at a time for one player, finding the tool
 * again by its bound identity on every tick. Each tick re-checks the player, the tool and the
 * dimension, refills a placement budget, then pulls batches from the plan: single changes, whole
 * MOVE groups sharing a group id, and finally the finalizers. Batches are checked for range and
 * energy, applied or committed through WorldOperations, and counted as changed, skipped or
 * unchanged. A MOVE group can be prepared over several ticks in the preparing field and is
 * committed only when budget and slice allow; once no work remains, totals, warnings and missing
 * items are reported.
 */
package lu.zendarix.matter_manipulator.common.build;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.api.ItemDemand;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.common.energy.StackEnergyStorage;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.integration.StorageIntegrationException;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.item.ToolIdentity;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorMode;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;
import lu.zendarix.matter_manipulator.common.manipulator.RemoveMode;
import lu.zendarix.matter_manipulator.common.state.ToolState;
import lu.zendarix.matter_manipulator.common.util.InventoryUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class BuildTask {
   /**
    * Caps how many plan entries one tick may pull; steps grow only when a new batch is pulled, so
    * resuming a prepared MOVE group adds none.
    */
   static final int MAX_STEPS_PER_TICK = 512;
   /**
    * Budget units charged per block; the loop needs at least this much budget before it pulls a
    * non-MOVE change.
    */
   private static final int BLOCK = 20;
   /**
    * A MOVE commit longer than 250 ms is logged, since a group is always committed as a whole.
    */
   private static final long SLOW_COMMIT_NANOS = 250_000_000L;

   private final ServerPlayer player;
   private final ManipulatorMode mode;
   private final UUID toolId;
   private final ManipulatorTier tier;
   private final BuildPlan plan;
   private final RemoveMode removeMode;
   /**
    * Fixed at construction, so range is measured from where the player stood when the task began,
    * not from where they stand now.
    */
   private final BlockPos operationOrigin;
   /**
    * Computed once from the plan so conflict checks against other plans need not rebuild it.
    */
   private final LongSet affectedPositions;
   private final boolean autoCraftMissing;
   /**
    * Cursor into plan.changes(); finalizerIndex only advances after this reaches the end of the
    * changes.
    */
   private int index;
   private int finalizerIndex;
   /**
    * Finalizers are never added here, but they do count in skipped and unchanged.
    */
   private int changed;
   private int skipped;
   private int unchanged;
   private final Map<SkipReason, Integer> skipReasons = new EnumMap<>(SkipReason.class);
   /**
    * Skips that carry a detail are keyed by their explained text; insertion order keeps the
    * first-seen order in the final report.
    */
   private final Map<Component, Integer> explainedSkips = new LinkedHashMap<>();
   /**
    * Positions may repeat; reportWarnings shows distinct ones but reports the full count.
    */
   private final Map<String, List<BlockPos>> warnings = new LinkedHashMap<>();
   /**
    * Carries over between ticks and can go negative after a MOVE group is charged, which status
    * shows as waiting.
    */
   private int budget;
   private final List<ItemRequirement> missingRequirements = new ArrayList<>();
   private int ticks;
   /**
    * Zero means nothing has changed yet, which status uses to report idle time as the whole run.
    */
   private int lastChangeTick;
   @Nullable
   private PreparedMove preparing;
   private Component lastResult = MMMessage.BUILD_RESULT_NONE.text();

   public BuildTask(ServerPlayer player, ItemStack tool, ManipulatorTier tier, BuildPlan plan, RemoveMode removeMode, boolean autoCraftMissing) {
      this.player = player;
      this.mode = ToolState.get(tool).mode();
      // The bound id is how every later tick and status finds the same tool among the player's
      // items.
      this.toolId = ToolIdentity.bind(player, tool);
      this.tier = tier;
      this.plan = plan;
      this.removeMode = removeMode;
      this.autoCraftMissing = autoCraftMissing;
      this.operationOrigin = player.blockPosition();
      this.affectedPositions = affectedPositions(plan);
   }

   public boolean tick() {
      return this.tick(PreparationBudget.DEFAULT.slice(1));
   }

   /**
    * Returns true when the task is finished, whether completed, stopped or failed, and false to
    * keep it running. A removed player ends the task silently; every other stop reports counts and
    * warnings.
    */
   public boolean tick(PreparationBudget.Slice slice) {
      if (this.player.isRemoved()) {
         return true;
      } else if (!this.player.isAlive()) {
         return this.stop(MMMessage.BUILD_PLAYER_DIED);
      } else if (ToolIdentity.copies(this.player, this.toolId) > 1) {
         return this.stop(MMMessage.BUILD_TOOL_DUPLICATE);
      } else {
         ItemStack tool = ToolIdentity.carried(this.player, this.toolId);
         // A missing tool, or one whose item now has a different tier, ends the task.
         if (!(tool.getItem() instanceof ManipulatorItem item) || item.tier() != this.tier) {
            return this.stop(MMMessage.BUILD_TOOL_LOST);
         } else {
            Optional<ServerLevel> plannedLevel = plannedLevel(this.plan.dimension(), this.player.level().dimension(), this.player.server::getLevel);
            if (plannedLevel.isEmpty()) {
               return this.stop(MMMessage.BUILD_DIMENSION_LEFT);
            } else {
               ServerLevel level = plannedLevel.get();
               this.ticks++;
               int perTick = ToolState.placementSpeed(tool, this.tier);
               // Example with perTick 40: budget 0 becomes min(40, 60) = 40; if unspent, next tick
               // min(80, 60) = 60, so at most one extra block is banked.
               this.budget = Math.min(this.budget + perTick, perTick + BLOCK);
               int steps = 0;

               try (InventoryUtil.StorageFailures storageFailures = InventoryUtil.trackStorageFailures()) {
                  // Keeps going while a MOVE group is in preparation, or while work remains and
                  // either a block's budget is available or the next entry is a MOVE, which may be
                  // pulled early to start preparing.
                  while (steps < MAX_STEPS_PER_TICK && (this.preparing != null || this.hasWork() && (this.budget >= BLOCK || this.nextIsMove()))) {
                     // Read before nextBatch advances the cursors, so it marks whether this batch
                     // came from the finalizers.
                     boolean finalizer = this.preparing == null && this.index >= this.plan.changes().size();
                     List<BlockChange> batch;
                     if (this.preparing != null) {
                        batch = this.preparing.moves();
                     } else {
                        batch = this.nextBatch();
                        steps += batch.size();
                        // One out-of-range member skips the whole batch without any energy or
                        // budget charge.
                        if (!batch.stream().allMatch(this::withinRange)) {
                           this.skip(SkipReason.OUT_OF_RANGE, null, batch.size());
                           continue;
                        }
                     }

                     // nextBatch groups only MOVEs, so the first entry's kind holds for the whole
                     // batch.
                     boolean move = batch.get(0).kind() == BlockChange.Kind.MOVE;
                     long cost = 0L;
                     long precheckStarted = PlanStats.start();
                     // Moves get no decision, which placesOrRemoves treats as costing energy.
                     PlacementDecision decided = move
                        ? null
                        : WorldOperations.decide(this.player, level, tool, batch.get(0), this.removeMode);
                     // NOOP and RECONFIGURE decisions cost no energy, so cost stays zero.
                     if (placesOrRemoves(decided)) {
                        for (BlockChange change : batch) {
                           cost += this.operationCost(change);
                        }
                     }

                     PlanStats.end(PlanStats.Section.EXECUTION_PRECHECK, precheckStarted);
                     StackEnergyStorage energy = new StackEnergyStorage(tool, this.tier);
                     // This is only a check before anything changes. The real charge
                     // happens only after the change applied, so skipped or unchanged work costs
                     // nothing.
                     if (cost > 0L && !this.player.getAbilities().instabuild && !energy.consume(cost, true)) {
                        // Lacking energy ends the task rather than waiting for a recharge.
                        this.player.displayClientMessage(MMMessage.NO_ENERGY.text(), true);
                        return true;
                     }

                     if (move && this.preparing == null) {
                        this.preparing = new PreparedMove(batch, this.removeMode);
                     }

                     // Breaking leaves preparing set so the same group resumes next tick:
                     // preparation not finished within the slice, too little budget, or the slice
                     // refusing the commit.
                     if (move
                        && (
                           !this.preparing.prepare(this.player, level, this.ticks, slice)
                              || this.budget < BLOCK
                              || !slice.commits().allow(batch.size(), this.preparing.weight())
                        )) {
                        break;
                     }

                     long applyStarted = PlanStats.start();
                     long commitStarted = System.nanoTime();
                     WorldOperations.Result result;
                     try {
                        result = move
                           ? WorldOperations.commitMove(this.player, level, this.preparing, this.ticks)
                           : WorldOperations.apply(this.player, level, tool, batch.get(0), this.removeMode, decided);
                     } catch (StorageIntegrationException exception) {
                        this.reportStorageFailure(exception);
                        InventoryUtil.reportUncertain(this.player, exception);
                        return true;
                     }

                     PlanStats.end(PlanStats.Section.EXECUTION_APPLY, applyStarted);
                     if (move) {
                        long commitNanos = System.nanoTime() - commitStarted;
                        // Recorded so the slice can weigh later commit requests against measured
                        // time.
                        slice.commits().add(batch.size(), this.preparing.weight(), commitNanos);
                        if (commitNanos > SLOW_COMMIT_NANOS) {
                           MatterManipulator.LOGGER
                              .warn(
                                 "A MOVE group of {} connected blocks (commit weight {}) at {} took {} ms to commit in one tick; it cannot be split without breaking what joins it",
                                 batch.size(),
                                 this.preparing.weight(),
                                 batch.get(0).pos().toShortString(),
                                 commitNanos / 1_000_000L
                              );
                        }

                        // This is cleared only after the commit, so a failed prepare or refusal
                        // keeps the same group.
                        this.preparing = null;
                        // The whole group is charged here whatever the result, so a large group
                        // can push the budget well below zero.
                        this.budget -= BLOCK * batch.size();
                     }

                     // A failed rollback ends the task and reports the position and counts so far.
                     if (result.rollbackFailed()) {
                        this.player
                           .displayClientMessage(
                              MMMessage.MOVE_ROLLBACK_FAILED.text(batch.get(0).pos().toShortString(), this.changed, this.skipped), false
                           );
                        return true;
                     }

                     // Requirements are collected from every result, including skipped ones, for
                     // the end-of-run report.
                     this.missingRequirements.addAll(result.missingRequirements());
                     // RECONFIGURED takes the success path even though applied is false.
                     if (!result.applied() && result.outcome() != WorldOperations.Outcome.RECONFIGURED) {
                        if (result.outcome() == WorldOperations.Outcome.UNCHANGED) {
                           this.unchanged += batch.size();
                           this.lastResult = MMMessage.BUILD_RESULT_UNCHANGED.text();
                        } else {
                           this.skip(result.skipReason(), result.skipDetail(), batch.size());
                        }
                     } else {
                        if (cost > 0L && !this.player.getAbilities().instabuild) {
                           // The real charge, made only after the change took effect; creative
                           // players are never charged.
                           energy.consume(cost, false);
                        }

                        if (!finalizer) {
                           this.changed += batch.size();
                        }

                        if (!move) {
                           // Single changes use budget only when they took effect; moves were
                           // already charged after commit.
                           this.budget -= BLOCK * batch.size();
                        }

                        for (WorldOperations.Warning warning : result.warnings()) {
                           this.warnings.computeIfAbsent(warning.translationKey(), key -> new ArrayList<>()).add(warning.pos());
                        }

                        this.lastChangeTick = this.ticks;
                        this.lastResult = MMMessage.BUILD_RESULT_CHANGED.text();
                     }

                     // Storage failures recorded during this batch end the task after its counts
                     // are updated.
                     if (storageFailures.first() != null) {
                        this.reportStorageFailure(storageFailures.first());
                        return true;
                     }
                  }
               }

               // Completion needs both cursors exhausted and no MOVE group left to commit.
               if (!this.hasWork() && this.preparing == null) {
                  this.player.displayClientMessage(MMMessage.BUILD_COMPLETE.text(this.changed, this.skipped), false);
                  if (this.unchanged > 0) {
                     this.player.displayClientMessage(MMMessage.BUILD_UNCHANGED.text(this.unchanged), false);
                  }

                  if (!this.skipReasons.isEmpty() || !this.explainedSkips.isEmpty()) {
                     this.player
                        .displayClientMessage(MMMessage.BUILD_SKIPPED.text(SkipReason.describe(this.skipReasons, this.explainedSkips)), false);
                  }

                  this.reportWarnings();
                  // Missing items are worked out from every requirement recorded during the run,
                  // using the tool as well as the player.
                  List<ItemDemand> missing = BuildRequirements.missing(this.player, tool, this.missingRequirements);
                  if (!missing.isEmpty()) {
                     String summary = missing.stream()
                        .map(demand -> demand.amount() + "x " + demand.stack().getHoverName().getString())
                        .collect(Collectors.joining(", "));
                     this.player.displayClientMessage(MMMessage.COPY_MISSING_COMPONENTS.text(summary), false);
                     // Crafting is requested only when the task was created with auto-craft
                     // enabled.
                     if (this.autoCraftMissing) {
                        IntegrationDispatcher.requestCrafting(this.player, tool, missing);
                     }
                  }

                  return true;
               } else {
                  return false;
               }
            }
         }
      }
   }

   private static boolean placesOrRemoves(@Nullable PlacementDecision decided) {
      // A null decision comes from a MOVE and counts as placing; anything other than NOOP or
      // RECONFIGURE does too.
      return decided == null || decided.action() != PlacementDecision.Action.NOOP && decided.action() != PlacementDecision.Action.RECONFIGURE;
   }

   public int unchanged() {
      return this.unchanged;
   }

   public int skipped() {
      return this.skipped;
   }

   /**
    * Returns the live map, not a copy.
    */
   public Map<String, List<BlockPos>> warnings() {
      return this.warnings;
   }

   /**
    * Always returns true so callers can end the tick with its result.
    */
   private boolean stop(MMMessage reason) {
      this.player.displayClientMessage(reason.text(this.changed, this.skipped), false);
      this.reportWarnings();
      return true;
   }

   /**
    * Example: positions [a, a, b] report a count of 3 with list "a; b"; more than 8 distinct
    * positions append "; ...".
    */
   private void reportWarnings() {
      this.warnings.forEach((key, positions) -> {
         String listed = positions.stream().distinct().limit(8L).map(Vec3i::toShortString).collect(Collectors.joining("; "));
         String more = positions.stream().distinct().count() > 8L ? "; ..." : "";
         this.player.displayClientMessage(Component.translatable(key, new Object[]{positions.size(), listed + more}), false);
      });
   }

   /**
    * Skips without detail are tallied by reason; with detail, by the explained text; skipped grows
    * either way.
    */
   private void skip(SkipReason reason, @Nullable Component detail, int count) {
      this.skipped += count;
      Component described;
      if (detail == null) {
         described = reason.text();
         this.skipReasons.merge(reason, count, Integer::sum);
      } else {
         described = SkipReason.explained(detail);
         this.explainedSkips.merge(described, count, Integer::sum);
      }

      this.lastResult = MMMessage.BUILD_RESULT_SKIPPED.text(new Object[]{described});
   }

   public Component status() {
      ItemStack tool = ToolIdentity.carried(this.player, this.toolId);
      // When the tool is not carried, the tier's base blocks-per-second is used as the refill
      // rate.
      int perTick = tool.getItem() instanceof ManipulatorItem ? ToolState.placementSpeed(tool, this.tier) : this.tier.blocksPerSecond();
      Component state;
      if (this.preparing != null) {
         // The group total is the final change's group id plus one, so it relies on the plan
         // ending with the highest-numbered MOVE group.
         int groups = this.plan.changes().get(this.plan.changes().size() - 1).move().group() + 1;
         state = this.preparing.done()
            ? MMMessage.BUILD_STATE_COMMITTING.text(this.preparing.size(), this.preparing.weight(), this.preparing.group() + 1, groups)
            : MMMessage.BUILD_STATE_PREPARING
               .text(this.preparing.prepared(), this.preparing.size(), this.preparing.weight(), this.preparing.group() + 1, groups);
      } else if (this.budget < 0) {
         // Ticks until budget reaches BLOCK again, minus one; example budget -30, perTick 10: (20
         // + 30 + 10 - 1) / 10 - 1 = 4.
         state = MMMessage.BUILD_STATE_WAITING.text((BLOCK - this.budget + perTick - 1) / perTick - 1);
      } else {
         state = MMMessage.BUILD_STATE_WORKING.text();
      }

      // The preparing group's changes were already taken from the plan, so its size is added back.
      int remaining = this.plan.changes().size()
         - this.index
         + this.plan.finalizers().size()
         - this.finalizerIndex
         + (this.preparing == null ? 0 : this.preparing.size());
      // Idle time is ticks since the last change, or all ticks if nothing has changed yet.
      return MMMessage.BUILD_ACTIVE_STATUS
         .text(
            this.mode.displayName(),
            state,
            remaining,
            this.plan.totalOperations(),
            this.changed,
            this.skipped,
            this.unchanged,
            this.lastChangeTick == 0 ? this.ticks : this.ticks - this.lastChangeTick,
            this.lastResult
         );
   }

   private void reportStorageFailure(StorageIntegrationException failure) {
      this.player.displayClientMessage(MMMessage.STORAGE_FAILURE.text(failure.integrationId().toString(), this.changed, this.skipped), false);
   }

   public boolean isFor(UUID playerId) {
      return this.player.getUUID().equals(playerId);
   }

   public boolean conflictsWith(BuildPlan otherPlan) {
      return conflicts(this.plan.dimension(), this.affectedPositions, otherPlan);
   }

   /**
    * Plans in different dimensions never conflict; otherwise the smaller set is scanned against
    * the larger, so sizes 3 and 1000 cost at most three lookups.
    */
   static boolean conflicts(ResourceKey<Level> dimension, LongSet positions, BuildPlan otherPlan) {
      if (!dimension.equals(otherPlan.dimension())) {
         return false;
      } else {
         LongSet otherPositions = affectedPositions(otherPlan);
         LongSet smaller = otherPositions.size() < positions.size() ? otherPositions : positions;
         LongSet larger = smaller == positions ? otherPositions : positions;
         LongIterator iterator = smaller.iterator();

         while (iterator.hasNext()) {
            if (larger.contains(iterator.nextLong())) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Empty when the player has left the planned dimension or the lookup yields null; the lookup is
    * passed in so no running server is needed to call it.
    */
   static Optional<ServerLevel> plannedLevel(
      ResourceKey<Level> planned, ResourceKey<Level> playerDimension, Function<ResourceKey<Level>, ServerLevel> lookup
   ) {
      if (!planned.equals(playerDimension)) {
         return Optional.empty();
      } else {
         return Optional.ofNullable(lookup.apply(planned));
      }
   }

   @Nullable
   public PreparedMove preparing() {
      // Returns the group only while it is still preparing; once preparation is done it is treated
      // as committing and null is returned.
      return this.preparing == null || this.preparing.done() ? null : this.preparing;
   }

   private boolean nextIsMove() {
      return this.index < this.plan.changes().size() && this.plan.changes().get(this.index).kind() == BlockChange.Kind.MOVE;
   }

   private boolean hasWork() {
      return this.index < this.plan.changes().size() || this.finalizerIndex < this.plan.finalizers().size();
   }

   /**
    * Callers must check hasWork first. Finalizers come one at a time after all changes; a MOVE
    * gathers the following MOVEs of its group, so MOVE g0, MOVE g0, MOVE g1 at index 0 yields the
    * first two and leaves index at 2.
    */
   private List<BlockChange> nextBatch() {
      if (this.index >= this.plan.changes().size()) {
         return List.of(this.plan.finalizers().get(this.finalizerIndex++));
      } else {
         BlockChange first = this.plan.changes().get(this.index++);
         if (first.kind() != BlockChange.Kind.MOVE) {
            return List.of(first);
         } else {
            ArrayList<BlockChange> batch = new ArrayList<>();
            batch.add(first);

            while (this.index < this.plan.changes().size()) {
               BlockChange next = this.plan.changes().get(this.index);
               if (next.kind() != BlockChange.Kind.MOVE || next.move().group() != first.move().group()) {
                  break;
               }

               batch.add(next);
               this.index++;
            }

            return batch;
         }
      }
   }

   /**
    * A negative range means unlimited. The square is built in double to avoid int overflow; a MOVE
    * needs both source and destination in range, and one without move data is out of range.
    */
   private boolean withinRange(BlockChange change) {
      if (this.tier.range() < 0) {
         return true;
      } else {
         double rangeSquared = (double)this.tier.range() * this.tier.range();
         if (this.operationOrigin.distSqr(change.pos()) > rangeSquared) {
            return false;
         } else {
            return change.kind() != BlockChange.Kind.MOVE
               || change.move() != null && this.operationOrigin.distSqr(change.move().destination()) <= rangeSquared;
         }
      }
   }

   private int operationCost(BlockChange change) {
      return operationCost(change, this.tier);
   }

   /**
    * Sums only plan.changes(); finalizers are not included.
    */
   public static long requiredEnergy(BuildPlan plan, ManipulatorTier tier) {
      long total = 0L;

      for (BlockChange change : plan.changes()) {
         total += operationCost(change, tier);
      }

      return total;
   }

   /**
    * With base 10: PLACE 10, REMOVE 5, PLACE_CAPTURED 20, MOVE 25, CONFIGURE 0; with base 1,
    * REMOVE is 1 and MOVE 3; with base 0 everything is free.
    */
   private static int operationCost(BlockChange change, ManipulatorTier tier) {
      int base = tier.fePerBlock();
      return switch (change.kind()) {
         case PLACE -> base;
         case REMOVE -> base == 0 ? 0 : Math.max(1, base / 2);
         case PLACE_CAPTURED -> base * 2;
         case MOVE -> base * 2 + (base == 0 ? 0 : Math.max(1, base / 2));
         case CONFIGURE -> 0;
      };
   }

   /**
    * Positions are packed with BlockPos.asLong; MOVE destinations are included so moves into
    * another plan's area also conflict.
    */
   static LongSet affectedPositions(BuildPlan plan) {
      LongOpenHashSet positions = new LongOpenHashSet(plan.totalOperations());

      for (BlockChange change : plan.changes()) {
         positions.add(change.pos().asLong());
         if (change.kind() == BlockChange.Kind.MOVE && change.move() != null) {
            positions.add(change.move().destination().asLong());
         }
      }

      for (BlockChange finalizer : plan.finalizers()) {
         positions.add(finalizer.pos().asLong());
      }

      return positions;
   }
}
