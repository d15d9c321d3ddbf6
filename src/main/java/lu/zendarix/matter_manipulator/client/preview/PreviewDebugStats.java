/*
 * Collects opt-in, process-wide preview performance counters in static fields that other preview
 * code feeds through short recording methods, and each recorder returns at once unless
 * instrumentation is enabled. Frame timing needs frameStarted followed by frameRendered, and
 * allocation is read per thread, so both calls belong on one thread. Every 600th completed frame
 * logs a cumulative summary, and finishSession logs a final one. Callers time work by taking now()
 * before it and passing that value back to inspected or statusEvaluated. snapshot copies part of
 * the counters into an immutable record, and Snapshot.minus turns two snapshots into the change
 * over a window.
 */
package lu.zendarix.matter_manipulator.client.preview;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;

import lu.zendarix.matter_manipulator.MatterManipulator;

/// Opt-in preview counters enabled with `-Dmatter_manipulator.previewStats=true`.
public final class PreviewDebugStats {
    private static final boolean ENABLED = Boolean.getBoolean("matter_manipulator.previewStats");
    /**
     * Unlike ENABLED this defaults to true; only a value other than "true" (case ignored), such as
     * -Dmatter_manipulator.previewFlowMarkers=false, turns markers off.
     */
    private static final boolean FLOW_MARKERS_ENABLED = Boolean.parseBoolean(System.getProperty(
            "matter_manipulator.previewFlowMarkers",
            "true"));
    /**
     * Completed frames between periodic summaries, so the 600th, 1200th and later multiples each
     * log one.
     */
    private static final long REPORT_INTERVAL_FRAMES = 600;
    /**
     * Allocation tracking needs the com.sun.management bean with per-thread allocation support;
     * otherwise this is null, allocatedBytes reports 0 and the per-frame allocation logs as 0.
     */
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean() instanceof ThreadMXBean bean
            && bean.isThreadAllocatedMemorySupported() ? bean : null;

    private static long frames;
    private static long frameNanos;
    private static long frameMaxNanos;
    private static long frameAllocatedBytes;
    /**
     * Zero means no frame is being timed, and frameRendered relies on that to ignore calls without
     * a matching frameStarted.
     */
    private static long frameStart;
    private static long frameAllocationStart;
    private static long inspections;
    private static long inspectionNanos;
    private static long meshCompiles;
    private static long compileNanos;
    private static long uploadNanos;
    private static long meshUploads;
    private static long modelCalls;
    private static long translucentResorts;
    private static long translucentOrderUploads;
    private static long translucentQuadsResorted;
    private static long resortNanos;
    private static long modelDataBuilds;
    private static long ae2ModelDataBuilds;
    private static long gtceuModelDataBuilds;
    private static long fakeBlockEntities;
    private static long statusPasses;
    private static long statusNanos;
    private static long topologyRecomputations;
    private static long flowMarkerFrames;
    private static long flowMarkers;
    private static long flowMarkerNanos;

    private PreviewDebugStats() {}

    /// Whether preview instrumentation is active for this client session.
    public static boolean enabled() {
        return ENABLED;
    }

    /// Flow markers stay on unless instrumentation is active and the flow-marker property turns them off.
    static boolean flowMarkersEnabled() {
        return !ENABLED || FLOW_MARKERS_ENABLED;
    }

    /// Returns a cheap timestamp when preview instrumentation is active.
    static long now() {
        // Returning 0 when disabled keeps start stamps cheap; every recorder that takes such a
        // stamp returns early when disabled, so the 0 is never counted.
        return ENABLED ? System.nanoTime() : 0;
    }

    /// Starts timing a complete steady-state frame.
    static void frameStarted() {
        if (!ENABLED) return;
        // The current-thread allocation counter only covers the calling thread, so frameRendered
        // must run on this same thread for the difference to mean anything.
        frameAllocationStart = allocatedBytes();
        frameStart = System.nanoTime();
    }

    /// Completes the timed frame and periodically reports the accumulated averages.
    static void frameRendered() {
        if (!ENABLED || frameStart == 0) return;

        var elapsed = System.nanoTime() - frameStart;
        // Clearing the start turns a second frameRendered without a new frameStarted into a no-op
        // instead of an overlong frame.
        frameStart = 0;
        frames++;
        frameNanos += elapsed;
        frameMaxNanos = Math.max(frameMaxNanos, elapsed);
        // Clamped at 0 so a smaller end reading cannot reduce the total; with no bean both
        // readings are 0 and this adds 0.
        frameAllocatedBytes += Math.max(0, allocatedBytes() - frameAllocationStart);
        // Summaries are cumulative since startup, not per interval: at frame 1200 the average
        // covers all 1200 frames, and the maximum only resets through resetFrameMaximum.
        if (frames % REPORT_INTERVAL_FRAMES == 0) logSummary("Preview steady-state");
    }

    private static long allocatedBytes() {
        return THREADS == null ? 0 : THREADS.getCurrentThreadAllocatedBytes();
    }

    /// Counts an inspection and its elapsed time.
    static void inspected(long startedAtNanos) {
        if (!ENABLED) return;
        inspections++;
        inspectionNanos += System.nanoTime() - startedAtNanos;
    }

    /// Records a preview mesh compile and logs its details.
    static void meshCompiled(
            int blocks,
            int surfaceBlocks,
            int vertices,
            int buffers,
            int dynamicBlocks,
            long compileNanos,
            long uploadNanos
    ) {
        if (!ENABLED) return;
        meshCompiles++;
        // The parameters shadow the static totals of the same names, so the class name selects the
        // fields.
        PreviewDebugStats.compileNanos += compileNanos;
        PreviewDebugStats.uploadNanos += uploadNanos;
        // Logged at debug level for every compile, while summaries go to info; 2_500_000 ns prints
        // as 2.5ms.
        MatterManipulator.LOGGER.debug(
                "Preview compile #{}: blocks={}, surface={}, vertices={}, buffers={}, dynamic={}, compile={}ms, upload={}ms, ownedBuffers={}",
                meshCompiles,
                blocks,
                surfaceBlocks,
                vertices,
                buffers,
                dynamicBlocks,
                compileNanos / 1_000_000.0,
                uploadNanos / 1_000_000.0,
                PreviewMesh.liveBuffers());
    }

    /// Records one mesh upload.
    static void meshUploaded(boolean translucentOrderUploaded) {
        if (!ENABLED) return;
        meshUploads++;
        // Sorted uploads share orderUploads with translucentResorted, so that count equals sorted
        // initial uploads plus resorts.
        if (translucentOrderUploaded) translucentOrderUploads++;
    }

    /// Counts a model draw.
    static void modelRendered() {
        if (ENABLED) modelCalls++;
    }

    /// Records a camera-relative translucent order update without recompiling geometry.
    static void translucentResorted(int quads, long nanos) {
        if (!ENABLED) return;
        translucentResorts++;
        translucentOrderUploads++;
        translucentQuadsResorted += quads;
        resortNanos += nanos;
    }

    /// Counts a preview model-data build.
    public static void modelDataBuilt() {
        if (ENABLED) modelDataBuilds++;
    }

    /// Counts an AE2 model-data build.
    public static void ae2ModelDataBuilt() {
        if (ENABLED) ae2ModelDataBuilds++;
    }

    /// Counts a GTCEu model-data build.
    public static void gtceuModelDataBuilt() {
        if (ENABLED) gtceuModelDataBuilds++;
    }

    /// Counts a temporary block entity created for the preview.
    public static void fakeBlockEntityCreated() {
        if (ENABLED) fakeBlockEntities++;
    }

    /// Times one status pass.
    static void statusEvaluated(long startedAtNanos) {
        if (!ENABLED) return;
        statusPasses++;
        statusNanos += System.nanoTime() - startedAtNanos;
    }

    /// Counts a topology recomputation.
    static void topologyRecomputed() {
        if (ENABLED) topologyRecomputations++;
    }

    /// Records one rendered frame containing this many flow markers.
    static void cableFlowRendered(int markers, long nanos) {
        if (!ENABLED) return;
        flowMarkerFrames++;
        flowMarkers += markers;
        flowMarkerNanos += nanos;
    }

    /// Returns the current cumulative counters.
    public static Snapshot snapshot() {
        // Not gated by ENABLED: with instrumentation off every counter reads 0 except liveBuffers,
        // which meshes track regardless. The translucent order and quad counts, the AE2/GTCEu
        // split, topology and flow-marker counters are left out of the record.
        return new Snapshot(
                frames,
                frameNanos,
                frameMaxNanos,
                frameAllocatedBytes,
                inspections,
                inspectionNanos,
                meshCompiles,
                compileNanos,
                uploadNanos,
                meshUploads,
                modelCalls,
                modelDataBuilds,
                fakeBlockEntities,
                statusPasses,
                statusNanos,
                translucentResorts,
                PreviewMesh.liveBuffers());
    }

    /// Starts a new frame-time maximum.
    public static void resetFrameMaximum() {
        // The maximum otherwise only grows; clearing it at the start of a window lets a later
        // snapshot report that window's maximum, since minus keeps frameMaxNanos unchanged.
        frameMaxNanos = 0;
    }

    /// Immutable cumulative preview instrumentation values.
    public record Snapshot(
            long frames,
            long frameNanos,
            long frameMaxNanos,
            long frameAllocatedBytes,
            long inspections,
            long inspectionNanos,
            long meshCompiles,
            long compileNanos,
            long uploadNanos,
            long meshUploads,
            long modelCalls,
            long modelDataBuilds,
            long fakeBlockEntities,
            long statusPasses,
            long statusNanos,
            long translucentResorts,
            int liveBuffers
    ) {
        /// Returns the counters accumulated since `before`.
        public Snapshot minus(Snapshot before) {
            // Counters become differences, e.g. frames 900 minus 600 gives 300; frameMaxNanos and
            // liveBuffers are a maximum and a current count, so they are taken from this later
            // snapshot as is.
            return new Snapshot(frames - before.frames,
                    frameNanos - before.frameNanos,
                    frameMaxNanos,
                    frameAllocatedBytes - before.frameAllocatedBytes,
                    inspections - before.inspections,
                    inspectionNanos - before.inspectionNanos,
                    meshCompiles - before.meshCompiles,
                    compileNanos - before.compileNanos,
                    uploadNanos - before.uploadNanos,
                    meshUploads - before.meshUploads,
                    modelCalls - before.modelCalls,
                    modelDataBuilds - before.modelDataBuilds,
                    fakeBlockEntities - before.fakeBlockEntities,
                    statusPasses - before.statusPasses,
                    statusNanos - before.statusNanos,
                    translucentResorts - before.translucentResorts,
                    liveBuffers);
        }
    }

    /// Logs final counters and remaining buffers only when the session measured anything.
    static void finishSession() {
        // hasMeasurements ignores inspections, status passes and flow markers, so a session with
        // only those logs nothing here.
        if (!ENABLED || !hasMeasurements()) return;
        logSummary("Preview final");
        MatterManipulator.LOGGER.info("Preview cleared; GPU buffers still owned: {}, staging buffers: {}",
                PreviewMesh.liveBuffers(),
                PreviewMesh.stagingBuffers());
    }

    private static boolean hasMeasurements() {
        return frames != 0
                || meshCompiles != 0
                || modelDataBuilds != 0
                || topologyRecomputations != 0;
    }

    private static void logSummary(String label) {
        // Allocation per frame uses integer division: 3_072_000 bytes over 600 frames gives 3000
        // KiB / 600 = 5 KiB per frame, and the frames check avoids dividing by zero.
        MatterManipulator.LOGGER.info(
                "{}: frames={}, frameAverage={}ms, frameMax={}ms, allocated={}KiB/frame, inspections={} ({}ms), meshCompiles={} ({}ms, upload {}ms), meshUploads={}, modelCalls={}, translucentResorts={}, orderUploads={}, quadsResorted={}, resortTotal={}ms, modelDataBuilds={} (AE2={}, GTCEu={}), fakeBlockEntities={}, statusPasses={} ({}ms), topologyRecomputations={}, flowMarkerFrames={}, flowMarkers={}, flowTotal={}ms",
                label,
                frames,
                averageMillis(frameNanos, frames),
                frameMaxNanos / 1_000_000.0,
                frames == 0 ? 0 : frameAllocatedBytes / 1024 / frames,
                inspections,
                inspectionNanos / 1_000_000.0,
                meshCompiles,
                compileNanos / 1_000_000.0,
                uploadNanos / 1_000_000.0,
                meshUploads,
                modelCalls,
                translucentResorts,
                translucentOrderUploads,
                translucentQuadsResorted,
                resortNanos / 1_000_000.0,
                modelDataBuilds,
                ae2ModelDataBuilds,
                gtceuModelDataBuilds,
                fakeBlockEntities,
                statusPasses,
                statusNanos / 1_000_000.0,
                topologyRecomputations,
                flowMarkerFrames,
                flowMarkers,
                flowMarkerNanos / 1_000_000.0);
    }

    private static double averageMillis(long totalNanos, long count) {
        // Converts to milliseconds before dividing: 12_000_000_000 ns over 600 frames is 12_000 ms
        // / 600 = 20 ms; a zero count yields 0 rather than NaN.
        return count == 0 ? 0 : totalNanos / 1_000_000.0 / count;
    }
}
