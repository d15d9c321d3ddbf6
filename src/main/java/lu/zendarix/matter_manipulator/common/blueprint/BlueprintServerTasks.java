package lu.zendarix.matter_manipulator.common.blueprint;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lu.zendarix.matter_manipulator.MatterManipulator;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Runs a player's blueprint work on a worker and hands the outcome back to the game thread.
 *
 * <p>
 * Each player has at most one job. A cancelled job's result is discarded instead of applied.
 */
public final class BlueprintServerTasks {
	/// runs the work
	private final Executor worker;

	/// runs the outcomes on the game thread
	private final Executor serverThread;

	/// each player's running transfer
	private final Map<UUID, Job> jobs = new HashMap<>();

	public BlueprintServerTasks(Executor worker, Executor serverThread) {
		this.worker = worker;
		this.serverThread = serverThread;
	}

	/// work for a player, delivering its result to the player
	public interface Work {
		/// On worker thread
		/// - Receives a cancellation check
		/// - The work should check cancellation between its parts
		/// - The continuation applies the result and runs on the game thread only when nobody cancelled the work
		Consumer<ServerPlayer> run(BooleanSupplier dropped) throws IOException;
	}

	/// like Work, but returns the runnable to apply on the game thread
	interface Task {
		/// On worker thread
		/// - Receives a cancellation check
		/// - The work should check cancellation between its parts
		/// - The continuation applies the result and runs on the game thread only when nobody cancelled the work
		Runnable run(BooleanSupplier dropped) throws IOException;
	}

	/// a player's running transfer
	private static final class Job {
		private final String kind;
		/// set when the job is cancelled
		private volatile boolean dropped;
		/// the outcome waiting for the game thread
		@Nullable
		private volatile Runnable result;

		private Job(String kind) {
			this.kind = kind;
		}

		/// cancels the job and discards any pending result
		private void drop() {
			dropped = true;
			result = null;
		}
	}

	/// true while the player's transfer is still in flight
	public boolean busy(UUID player) {
		return jobs.containsKey(player);
	}

	/// runs the work off the game thread and hands its result to the player on the game thread
	/// The outcome goes to the player's current instance, or to nobody if they are no longer online.
	public void submit(ServerPlayer player, String kind, Work work, BiConsumer<ServerPlayer, IOException> failed) {
		submit(player.getUUID(), kind, dropped -> {
			Consumer<ServerPlayer> result = work.run(dropped);
			return () -> {
				ServerPlayer recipient = recipient(player);
				if (recipient != null) result.accept(recipient);
			};
		}, failure -> {
			ServerPlayer recipient = recipient(player);
			if (recipient != null) failed.accept(recipient, failure);
		});
	}

	/// the live instance to deliver the result to, or null when the player is no longer online
	private static @Nullable ServerPlayer recipient(ServerPlayer player) {
		// A removed instance may have been replaced, for example by a respawn: look up the current one
		return player.isRemoved() ? player.server.getPlayerList().getPlayer(player.getUUID()) : player;
	}

	/// runs the task on the worker and applies its outcome on the game thread unless the job was dropped meanwhile
	void submit(UUID player, String kind, Task task, Consumer<IOException> failed) {
		// Callers must check busy first. A second job for the same player is an error, not a
		// queued job.
		if (jobs.containsKey(player)) throw new IllegalStateException("Player " + player + " already has a blueprint job");

		Job job = new Job(kind);
		jobs.put(player, job);

		// This runs when the task produced nothing, or when only this fallback survived an
		// out-of-memory error.
		Runnable unfinished = () -> failed.accept(new IOException("the server could not finish this blueprint job"));
		Runnable apply = () -> {
			// The job was forgotten or replaced meanwhile: throw the result away
			if (!jobs.remove(player, job)) return;
			Runnable result = job.result;
			// Jobs are only dropped after leaving the map, so a job still mapped here holds a
			// non-null result.
			job.result = null;
			try {
				result.run();
			} catch (RuntimeException exception) {
				MatterManipulator.LOGGER.error("Applying the blueprint {} of player {} failed", job.kind, player, exception);
			}
		};

		worker.execute(() -> {
			// A job dropped before the worker reached it never runs.
			if (job.dropped) return;
			Runnable result = null;
			try {
				result = task.run(() -> job.dropped);
			} catch (IOException exception) {
				// Reported as is: these messages may be localised.
				result = () -> failed.accept(exception);
			} catch (RuntimeException exception) {
				MatterManipulator.LOGGER.error("The blueprint {} of player {} failed", kind, player, exception);
				result = () -> failed.accept(new IOException(exception.toString(), exception));
			} catch (OutOfMemoryError exception) {
				// Falls back to the generic failure if logging runs out of memory too
				result = unfinished;
				MatterManipulator.LOGGER.error("Ran out of memory in the blueprint {} of player {}", kind, player, exception);
				result = () -> failed.accept(new IOException("not enough memory for this blueprint", exception));
			} finally {
				// Without a result the player still gets a failure
				job.result = result != null ? result : unfinished;
				// This is checked after the result is stored. A job dropped meanwhile schedules
				// nothing and releases its result.
				if (job.dropped) {
					job.result = null;
				} else {
					// If the job is dropped right after this, apply finds it gone from the map and
					// does nothing.
					serverThread.execute(apply);
				}
			}
		});
	}

	/// drops a player's running transfer
	public void forget(UUID player) {
		Job job = jobs.remove(player);
		// The worker reads the volatile flag and stops at its next cancellation check.
		if (job != null) job.drop();
	}

	/// drops every running transfer
	public void clear() {
		for (Job job : jobs.values()) job.drop();
		jobs.clear();
	}
}
