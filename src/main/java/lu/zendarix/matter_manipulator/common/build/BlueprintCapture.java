/*
 * Captures a region into a blueprint and sends the finished stream to the player. advance reads
 * positions of the copy source one at a time while the tick slice allows it, and resumes from
 * source.read on the next call. Once every position is read, save runs. On the calling thread,
 * save folds the captures into a deduplicated dense array. It then submits encoding and size
 * checks as a job to BlueprintServerCache. The job returns a callback for the player that either
 * reports an error or stores the stream, sends the download packet and posts a summary.
 */
package lu.zendarix.matter_manipulator.common.build;

import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;

import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintServerCache;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.integration.IntegrationDispatcher;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.network.BlueprintDownloadPacket;
import lu.zendarix.matter_manipulator.common.state.CapturedBlock;
import lu.zendarix.matter_manipulator.common.util.ChatUtil;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Reads a region into a blueprint in budgeted slices, then saves it. */
public final class BlueprintCapture {
    /** Decode quota the client applies to blueprint streams. */
    public static long clientDecodeQuota = 128L << 20;

    private final ServerPlayer player;
    private final String name;
    private final CopyCompilation.Source source;
    /**
     * Set only by the success callback of the save job; any error path leaves it null.
     */
    private @Nullable byte[] stream;

    public BlueprintCapture(ServerPlayer player, String name, CopyCompilation.Source source) {
        this.player = player;
        this.name = name;
        this.source = source;
    }

    ServerPlayer player() { return player; }
    ResourceKey<Level> dimension() { return source.key.dimension(); }

    /** The saved stream; null until capture finished and {@link #save} processed it. */
    public @Nullable byte[] stream() { return stream; }

    /** True when finished, including when the region is not loaded. */
    boolean advance(ServerLevel level, PreparationBudget.Slice slice) {
        // source.read is the resume cursor shared across calls. The loaded check repeats on each
        // call, so a region that unloads mid-capture stops the capture with an error.
        if (source.read < source.volume) {
            if (!BuildPlanner.loadedCheck(level).test(source.min, source.max)) {
                ChatUtil.error(player, MMMessage.REGION_NOT_LOADED.text());
                return true;
            }
            // The finally block closes the slice even if a read throws.
            slice.open();
            try {
                while (source.read < source.volume && slice.take()) {
                    source.read(level, source.read);
                    source.read++;
                }
            } finally {
                slice.close();
            }
            // False tells the caller to call again on a later slice.
            if (source.read < source.volume) return false;
        }
        return save();
    }

    /** Encodes and checks the stream off the server thread, then sends it; false while the player has a job running. */
    public boolean save() {
        // Returning false leaves the capture unfinished, and advance passes that false on so the
        // save is tried again later.
        if (BlueprintServerCache.busy(player.getUUID())) return false;
        // each distinct capture is made portable and deduplicated once
        var portable = new IdentityHashMap<CapturedBlock, CapturedBlock>();
        var failures = new IdentityHashMap<CapturedBlock, Integer>();
        var distinct = new HashMap<CapturedBlock, CapturedBlock>();
        // Indexed like source.captures; positions with no capture stay null.
        var dense = new CapturedBlock[source.volume];
        long dropped = 0;
        for (int i = 0; i < source.volume; i++) {
            var capture = source.captures[i];
            if (capture == null) continue;
            // Keyed by identity, so each capture object is made portable once however many
            // positions share it. distinct then merges equal but separate objects into one
            // instance.
            var entry = portable.get(capture);
            if (entry == null) {
                entry = capture;
                if (capture.hasCompat()) {
                    // Counts how often the integration dispatcher reports a payload it could not
                    // make portable.
                    var failed = new int[1];
                    var payloads = IntegrationDispatcher.portable(capture.state().resolve(), capture.compat(),
                            () -> failed[0]++);
                    // The original capture is kept when its payloads came back unchanged.
                    if (!capture.compatEquals(payloads))
                        entry = new CapturedBlock(capture.state(), capture.blockEntity(), payloads);
                    failures.put(capture, failed[0]);
                }
                var shared = distinct.putIfAbsent(entry, entry);
                entry = shared != null ? shared : entry;
                // On the 65,537th distinct entry the save is abandoned with an error. It still
                // returns true, so the capture counts as finished with nothing saved.
                if (distinct.size() > 65536) {
                    ChatUtil.error(player, MMMessage.BLUEPRINT_TOO_MANY_BLOCKS.text(count(65536)));
                    return true;
                }
                portable.put(capture, entry);
            }
            dense[i] = entry;
            dropped += failures.getOrDefault(capture, 0); // counted once per position holding this capture
        }
        // Both corners are inclusive: min (0,0,0) and max (15,3,15) give a size of 16×4×16.
        var size = source.max.subtract(source.min).offset(1, 1, 1);
        int maxBytes = MMConfig.maxBlueprintBytes();
        var maxVolume = MMConfig.MAX_REGION_VOLUME.get();
        // Copied into locals so the job sees a fixed snapshot and the lambda captures only
        // effectively final values.
        int captured = source.captured;
        long payloadsDropped = dropped;
        long clientQuota = clientDecodeQuota;
        BlueprintServerCache.submit(player, "save", jobDropped -> {
            var encoded = Blueprint.encode(name, size, dense).stream();
            // The byte limit is checked before any decoding is attempted.
            if (encoded.length > maxBytes)
                return target -> ChatUtil.error(target,
                        MMMessage.BLUEPRINT_TOO_LARGE.text(count(encoded.length), count(maxBytes)));
            try {
                // The decode result is discarded; only an IOException matters.
                Blueprint.decode(encoded, maxBytes, maxVolume); // server-side shape guard
            } catch (IOException exception) {
                return target -> unreadable(target, exception);
            }
            // The long multiply avoids int overflow. With the default 128 MiB quota, maxBytes of 8
            // MiB gives exactly 128 MiB and skips the probe, while 9 MiB gives 144 MiB and runs
            // it.
            if (16L * maxBytes > clientQuota) { // only probe when the client quota could be exceeded
                try {
                    Blueprint.decode(encoded, maxBytes, maxVolume, clientQuota);
                } catch (IOException exception) {
                    return target -> ChatUtil.error(target,
                            MMMessage.BLUEPRINT_CLIENT_QUOTA.text(count(clientQuota >> 20)));
                }
            }
            return target -> {
                stream = encoded;
                BlueprintDownloadPacket.send(target, encoded);
                var message = MMMessage.BLUEPRINT_SAVED.text(name, count(captured));
                if (payloadsDropped > 0)
                    message.append(" ").append(MMMessage.BLUEPRINT_PAYLOADS_DROPPED.text(count(payloadsDropped)));
                ChatUtil.info(target, message);
            };
        }, BlueprintCapture::unreadable);
        return true;
    }

    private static void unreadable(ServerPlayer target, IOException exception) {
        ChatUtil.error(target, MMMessage.BLUEPRINT_UNREADABLE.text(exception.getMessage()));
    }

    /**
     * The root locale keeps the separators fixed, so 65536 prints as "65,536".
     */
    private static String count(long value) { return String.format(Locale.ROOT, "%,d", value); }
}
