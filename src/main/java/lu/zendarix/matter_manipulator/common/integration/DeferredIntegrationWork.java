/*
 * Holds integration tasks in a static thread-safe queue until runPending drains it, so work
 * enqueued from any thread runs later on whichever thread calls runPending; a task that fails is
 * reported against its owner and operation, and the remaining tasks still run.
 */
package lu.zendarix.matter_manipulator.common.integration;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class DeferredIntegrationWork {
	private static final Queue<Task> NEXT_TICK = new ConcurrentLinkedDeque<>();

	private DeferredIntegrationWork() {}

	public static void enqueue(ResourceLocation owner, String operation, BlockState state, Runnable runnable) {
		NEXT_TICK.add(new Task(owner, operation, state, runnable));
	}

	public static void runPending() {
		Task task;
		// Polling until null also runs tasks that are enqueued while the drain is in progress.
		while ((task = NEXT_TICK.poll()) != null) {
			try {
				task.runnable().run();
			} catch (RuntimeException | LinkageError exception) {
				IntegrationFailures.report(task.owner(), task.operation(), task.state(), exception);
			}
		}
	}

	public static void clear() {
		NEXT_TICK.clear();
	}

	private record Task(ResourceLocation owner, String operation, BlockState state, Runnable runnable) {}
}
