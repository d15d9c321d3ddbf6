// Stand-in for FML's ParallelDispatchEvent: a setup event whose enqueued work the host runs after posting it.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

public abstract class ParallelDispatchEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> results = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        work.add(task);
        results.add(result);
        return result;
    }

    /** Runs the enqueued work in order, as the loader does on the main thread after the event. */
    public void runEnqueuedWork() {
        for (int i = 0; i < work.size(); i++) {
            work.get(i).run();
            results.get(i).complete(null);
        }
        work.clear();
        results.clear();
    }
}
