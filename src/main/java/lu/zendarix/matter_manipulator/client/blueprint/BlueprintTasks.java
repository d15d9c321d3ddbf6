package lu.zendarix.matter_manipulator.client.blueprint;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * The one place a blueprint file is read and decoded. Work runs on the worker executor and
 * its result is applied on the main-thread executor, so the logic can be driven with plain
 * {@link Executor}s.
 */
public final class BlueprintTasks {

    private final Executor worker;
    private final Executor mainThread;
    /** One read per key, however many asked before it finished. A key pins a file, the
     * hash it claims and a size. */
    private final Map<Key, Load> loading = new HashMap<>();
    /** The blueprint most recently read, kept so asking for it again answers at once. */
    @Nullable
    private Load last;
    /** Bumped by {@link #clear()}. A task carries the generation it began in, so one
     * dropped by a clear cannot report into the next session. */
    private int generation;

    BlueprintTasks(Executor worker, Executor mainThread) {
        this.worker = worker;
        this.mainThread = mainThread;
    }

    interface Work {
        /** Run off the game thread, then hand back what must run on it. */
        Runnable run() throws IOException;
    }

    interface Read {
        Blueprint read() throws IOException;
    }

    record Key(Path path, String hash, BlockPos size) { }

    /**
     * One read, shared by everything that asked for it. Callers wait on the load they
     * already have, and {@link #abandon} checks that nobody still needs it before it is
     * dropped.
     */
    public static final class Load {
        private final Key key;
        @Nullable
        private Blueprint blueprint;
        @Nullable
        private IOException failure;
        private final List<Runnable> waiting = new ArrayList<>();
        /** Set on the main thread when the load is dropped with nobody waiting; a read
         * that sees it does not decode the file. */
        private volatile boolean abandoned;

        private Load(Key key) {
            this.key = key;
        }

        @Nullable
        public Blueprint blueprint() {
            return blueprint;
        }

        @Nullable
        public IOException failure() {
            return failure;
        }

        public boolean done() {
            return blueprint != null || failure != null;
        }

        /**
         * True when this read is for the given hash and size, compared with
         * {@code equals}.
         */
        public boolean matches(String hash, BlockPos size) {
            return key.hash().equals(hash) && key.size().equals(size);
        }

        private void finish() {
            for (Runnable then : waiting) then.run();
            waiting.clear();
        }
    }

    /**
     * Run {@code work} on the worker thread, then apply what it returned on the main
     * thread.
     * <p>
     * If it throws instead, {@code failed} gets an IOException; a RuntimeException or
     * OutOfMemoryError is wrapped in one. A {@code null} result, or any other throwable,
     * reports that the task could not finish.
     * <p>
     * Tasks started through this overload are dropped by {@link #clear clear}: their
     * outcome is not applied once a clear has happened since they began.
     * {@link #runPastLogout} applies the outcome regardless.
     */
    void run(Work work, Consumer<IOException> failed) {
        run(work, failed, true);
    }

    void runPastLogout(Work work, Consumer<IOException> failed) {
        run(work, failed, false);
    }

    private void run(Work work, Consumer<IOException> failed, boolean droppedByClear) {
        // Captured when the task is started, not when it runs on the worker, so a clear in between
        // drops the task.
        int started = generation;
        Runnable unfinished = () -> failed.accept(
                new IOException("the blueprint task could not finish"));
        worker.execute(() -> {
            // Defaults to the unfinished report. An Error other than OutOfMemoryError still
            // delivers that report from the finally block, then propagates on the worker.
            Runnable apply = unfinished;
            try {
                Runnable result = work.run();
                apply = result != null ? result : unfinished;
            } catch (IOException exception) {
                apply = () -> failed.accept(exception);
            } catch (RuntimeException exception) {
                apply = () -> failed.accept(new IOException(exception.toString(), exception));
            } catch (OutOfMemoryError error) {
                MatterManipulator.LOGGER.error("Ran out of memory reading a blueprint", error);
                apply = () -> failed.accept(new IOException("not enough memory to decode it", error));
            } finally {
                // Whatever was decided is applied on the main thread, unless a clear
                // has dropped it.
                Runnable deliver = apply;
                // Every outcome, failure included, reaches the caller through the main-thread
                // executor.
                mainThread.execute(() -> {
                    if (!droppedByClear || started == generation) deliver.run();
                });
            }
        });
    }

    /**
     * The decoded blueprint for this key, decoding it only when nothing already did or
     * is doing so.
     */
    Load load(Key key, Read read) {
        Load finished = last;
        // Only the single most recent decode is kept. A different key reads again.
        if (finished != null && finished.key.equals(key)) return finished;

        Load current = loading.get(key);
        // A read still in flight is shared rather than started twice.
        if (current != null) return current;

        Load load = new Load(key);
        loading.put(key, load);
        run(() -> {
            // Skip the read when nobody needs it any more.
            if (load.abandoned) return () -> { };
            // The abandoned flag is checked only before the read. A load abandoned while reading
            // still decodes, and its result still becomes last.
            Blueprint blueprint = read.read();
            return () -> {
                // This is the two-argument remove because an abandon or clear may have mapped the
                // key to a newer load, which must stay.
                loading.remove(key, load);
                load.blueprint = blueprint;
                last = load;
                load.finish();
            };
        }, failure -> {
            // Same reasoning as the success path: only this load's own entry is removed.
            loading.remove(key, load);
            load.failure = failure;
            load.finish();
        });
        return load;
    }

    /**
     * Drop a read nobody is waiting for any more, without waiting for it. A read that
     * has finished, has waiters or is no longer the current one for its key is left
     * alone.
     */
    void abandon(Load load) {
        // The identity check keeps an abandon from removing a newer load for the same key.
        if (load.done() || !load.waiting.isEmpty() || loading.get(load.key) != load) return;
        // This is volatile because the worker reads it.
        load.abandoned = true;
        loading.remove(load.key);
    }

    /**
     * Run when the decode behind {@code load} settles, or at once if it already has.
     */
    void whenDone(Load load, Runnable then) {
        // A done load runs then at once, on the calling thread.
        if (load.done()) then.run();
        else load.waiting.add(then);
    }

    void clear() {
        // Reads in flight from load were started through run, so after a clear their outcome is
        // never applied and their waiters are never called.
        generation++;
        loading.clear();
        last = null;
    }
}
