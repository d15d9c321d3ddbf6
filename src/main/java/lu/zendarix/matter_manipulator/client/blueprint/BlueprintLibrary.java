package lu.zendarix.matter_manipulator.client.blueprint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lu.zendarix.matter_manipulator.MatterManipulator;
import lu.zendarix.matter_manipulator.client.ClientEvents;
import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintFiles;
import lu.zendarix.matter_manipulator.common.config.MMConfig;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;
import lu.zendarix.matter_manipulator.common.network.BlueprintDownloadPacket;
import lu.zendarix.matter_manipulator.common.network.BlueprintUploadPacket;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Files of blueprints on this client, kept in {@code config/matter_manipulator/blueprints}. Handles
 * uploading them, loading them, and importing downloaded files, on background threads.
 */
@EventBusSubscriber(modid = "matter_manipulator", value = Dist.CLIENT)
public final class BlueprintLibrary {
    /**
     * Marks text pasted from the clipboard as an MMBP file, letting the paste stop early when the
     * clipboard holds something else.
     */
    public static final String CLIPBOARD_PREFIX = "mmbp1:";

    /**
     * The most text {@linkplain BlueprintLibrary#toClipboard copying} places on the clipboard, and the
     * most a paste accepts.
     */
    public static final int CLIPBOARD_CHARS = 1024 * 1024;

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * A single thread runs background tasks one at a time, in order. As a daemon thread it does
     * not keep the game process alive on exit.
     */
    private static final Executor WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Matter Manipulator blueprints");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Background work runs on WORKER, and each result is handed back to the client's main thread.
     */
    static BlueprintTasks tasks = new BlueprintTasks(WORKER, task -> Minecraft.getInstance().execute(task));
    /**
     * Most preview baking to spend each frame.
     */
    private static final long BAKE_BUDGET_NANOS = 4_000_000L;

    /**
     * Bakes waiting for frame time, oldest first.
     */
    private static final ArrayDeque<PendingBake> BAKES = new ArrayDeque<>();
    /**
     * A blueprint arriving split over packets, abandoned if any packet is missing or out of order
     * rather than assembled wrong.
     */
    @Nullable
    private static Download download;

    /**
     * A cached scan of the folder. Preview preparation and dropdowns ask for blueprints every few
     * frames, so we rescan only when refreshed or when the folder's modification time has changed.
     */
    private static List<Entry> entries = List.of();

    /**
     * Long.MIN_VALUE means no folder has been scanned.
     */
    private static long scannedModified = Long.MIN_VALUE;
    /**
     * Paths already warned about, so the warning appears once per path.
     */
    private static final Set<Path> UNREADABLE = new HashSet<>();
    /**
     * Keys (hash and size) with no readable file, skipped until the next rescan.
     */
    private static final Set<String> UNAVAILABLE_FOR_PREVIEW = new HashSet<>();

    /**
     * The background load behind the current preview, noted so it runs once and not every frame.
     */
    @Nullable
    private static BlueprintTasks.Load previewLoad;

    /** Distinct per upload, so one transfer's packets are not stitched together with another's. */
    private static int nextTransfer;

    private static final MissingBlueprintReports MISSING = new MissingBlueprintReports();

    private static final LibraryPage PAGE = new LibraryPage();

    private static long ticks;
    /**
     * The tick of the last folder check; -1 forces a check.
     */
    private static long checkedTick = -1;

    /**
     * The current browser choice, counted up by choosing and by cancelling so an older choice is
     * dropped when its load finishes.
     */
    private static int choice;

    private BlueprintLibrary() {}

    /**
     * A blueprint file known by its header, with its modification time and size.
     */
    public record Entry(Path path, Blueprint.Header header, long modified, long bytes) {}

    public static Path folder() {
        return FMLPaths.CONFIGDIR.get().resolve("matter_manipulator/blueprints");
    }

    /**
     * The files in the folder, sorted by name. Cached, and rescanned only when the folder itself has
     * changed.
     */
    public static List<Entry> entries() {
        // The folder is checked at most once per tick. refresh() sets checkedTick to -1, which
        // forces the next call through.
        if (checkedTick == ticks) return entries;
        checkedTick = ticks;
        Path folder = folder();
        long modified;
        try {
            // A missing or unreadable folder maps to Long.MIN_VALUE, the same value that means
            // "never scanned", so the list is empty.
            modified = Files.isDirectory(folder) ? Files.getLastModifiedTime(folder).toMillis() : Long.MIN_VALUE;
        } catch (IOException e) {
            modified = Long.MIN_VALUE;
        }
        if (modified == Long.MIN_VALUE) {
            entries = List.of();
            scannedModified = Long.MIN_VALUE;
        } else if (modified != scannedModified) {
            entries = scan(folder);
            scannedModified = modified;
            // Blueprints that failed before may be readable after a rescan, so the negative cache
            // is cleared.
            UNAVAILABLE_FOR_PREVIEW.clear();
        }
        return entries;
    }

    /** Drop the cache, so the next lookup rescans. For when a file has changed under the table. */
    public static void refresh() {
        // Long.MIN_VALUE never equals a real modification time, so the next lookup rescans
        // whenever the folder exists.
        scannedModified = Long.MIN_VALUE;
        checkedTick = -1;
        MISSING.reset();
    }

    public static Optional<Entry> find(String hash, BlockPos size) {
        return entries().stream().filter(entry -> entry.header().matches(hash, size)).findFirst();
    }

    /** Read a blueprint from a file without its preview picture, ready to upload. */
    static Blueprint read(Path path) throws IOException {
        // The preview is dropped on read, so the blueprint from this method carries none.
        byte[] stream = BlueprintFiles.read(path, 83886080);
        return Blueprint.decode(stream, MMConfig.BLUEPRINT_BYTES_CEILING, MMConfig.REGION_VOLUME_CEILING, 134217728L).withPreview(null);
    }

    /**
     * The blueprint in a file, read off the main thread and shared between its readers.
     */
    public static BlueprintTasks.Load loadAsync(Entry entry) {
        Blueprint.Header header = entry.header();
        // Keyed by path, hash and size, so readers of the same file share one load.
        return tasks.load(new BlueprintTasks.Key(entry.path(), header.hash(), header.size()), () -> read(entry.path()));
    }

    /**
     * The blueprint behind a reference to place, when its file is present, to draw its preview, the
     * read kept off the main thread.
     */
    @Nullable
    public static Blueprint loadedForPreview(String hash, BlockPos size) {
        BlueprintTasks.Load current = previewLoad;
        // An in-flight or successful load for this hash and size is reused. A finished failed load
        // falls through; its handler has already marked the key unavailable, so null is returned
        // below without reading the file again.
        if (current != null && current.matches(hash, size) && (current.blueprint() != null || !current.done()))
            return current.blueprint();

        // Called first because a rescan clears UNAVAILABLE_FOR_PREVIEW, so a file added since the
        // last scan gets another chance.
        entries(); // Rescan only when needed.

        String key = key(hash, size);
        if (UNAVAILABLE_FOR_PREVIEW.contains(key))
            return null;

        Optional<Entry> entry = find(hash, size);
        if (entry.isEmpty()) {
            UNAVAILABLE_FOR_PREVIEW.add(key);
            return null;
        }

        BlueprintTasks.Load load = loadAsync(entry.get());
        previewLoad = load;
        tasks.whenDone(load, () -> {
            if (load.failure() != null) {
                // The key stays unavailable until the next rescan, so a bad file is not read again
                // on every frame.
                UNAVAILABLE_FOR_PREVIEW.add(key);

                MatterManipulator.LOGGER.warn("Could not read the blueprint {} for the preview", entry.get().path(),
                        load.failure());
            }
        });
        return load.blueprint();
    }

    /**
     * Upload a blueprint to the server in chunks, unless it is too large.
     */
    public static boolean upload(@Nullable InteractionHand hand, Blueprint blueprint) {
        Component refusal = sizeRefusal(blueprint);
        if (refusal != null) {
            message(refusal);
            return false;
        }

        byte[] stream = blueprint.stream();
        // Each upload takes a new id, so the server can tell apart the chunks of two uploads sent
        // back to back.
        int transferId = nextTransfer++;
        int maxChunk = BlueprintUploadPacket.CHUNK_BYTES;
        // This is ceiling division, so 65,000 bytes go as 3 chunks of 30,000, 30,000 and 5,000.
        // Math.max keeps at least one chunk, so an empty stream still sends one empty packet. The
        // chunk size matches the 30,000 that receive() uses to bound the chunk count.
        int count = Math.max(1, (stream.length + maxChunk - 1) / maxChunk);
        for (int index = 0; index < count; index++) {
            int from = index * maxChunk;
            int end = Math.min(stream.length, from + maxChunk);
            byte[] chunk = Arrays.copyOfRange(stream, from, end);
            PacketDistributor.sendToServer(new BlueprintUploadPacket(transferId, index, count, hand, chunk));
        }
        return true;
    }

    /** Whether the screen visible now should honour another browser choice. */
    public static boolean canChoose() {
        return PAGE.canUpload(ticks);
    }

    /**
     * Upload the chosen blueprint, reading it off the main thread, keeping the screen alive while the
     * file loads, and leaving it open when the blueprint cannot be uploaded.
     */
    public static boolean choose(InteractionHand hand, Entry entry, Runnable sent, Consumer<Component> failed) {
        if (!PAGE.canUpload(ticks)) return false;

        Blueprint.Header header = entry.header();
        PAGE.loading(header.name());

        // Each callback captures its own choice number. Any later choose() or cancelChoice() makes
        // it stale.
        int current = ++choice;
        BlueprintTasks.Load load = loadAsync(entry);
        tasks.whenDone(load, () -> {
            if (choice != current) return; // Cancelled or replaced

            PAGE.loading(null);
            Blueprint blueprint = load.blueprint();
            if (blueprint == null) {
                MatterManipulator.LOGGER.warn("Could not read the blueprint {}", entry.path(), load.failure());
                failed.accept(unreadable(entry, load.failure()));
                return;
            }

            Component refusal = sizeRefusal(blueprint);
            if (refusal != null) {
                failed.accept(refusal);
                return;
            }
            // The size was checked just above, so this upload does not refuse.
            upload(hand, blueprint);
            PAGE.uploaded(key(header.hash(), header.size()), header.name(), ticks);
            sent.run();
        });
        return true;
    }

    /** Abandon a choice made in the browser, so its pending load is ignored. */
    public static void cancelChoice() {
        // Makes any pending choose() callback stale, so it returns without uploading.
        choice++;
        PAGE.loading(null);
    }

    @Nullable
    public static String uploading() {
        return PAGE.uploading();
    }

    /** Mods a blueprint may put to use that this game does not have. */
    public static List<String> missingMods(Blueprint.Header header) {
        return LibraryPage.missingMods(header.mods(), ModList.get()::isLoaded);
    }

    /**
     * The server asking for a blueprint: uploaded from its file when the library holds one, and a chat
     * line saying it is missing when it does not.
     */
    public static void uploadRequested(String hash, BlockPos size) {
        Optional<Entry> entry = find(hash, size);
        if (entry.isEmpty()) {
            if (MISSING.report(key(hash, size)))
                message(MMMessage.BLUEPRINT_NOT_IN_LIBRARY.text(hash.substring(0, Math.min(8, hash.length())))
                        .withStyle(ChatFormatting.RED));
            return;
        }

        BlueprintTasks.Load load = loadAsync(entry.get());
        tasks.whenDone(load, () -> {
            Blueprint blueprint = load.blueprint();
            if (blueprint == null) {
                MatterManipulator.LOGGER.warn("Could not read the blueprint {}", entry.get().path(), load.failure());
                message(unreadable(entry.get(), load.failure()));
                return;
            }
            // A null hand marks an upload the server asked for rather than one made from the
            // browser.
            upload(null, blueprint);
        });
    }

    /**
     * What is wrong with sending the blueprint, when it is too large to upload.
     */
    @Nullable
    private static Component sizeRefusal(Blueprint blueprint) {
        int bytes = blueprint.stream().length;
        int maxBytes = MMConfig.maxBlueprintBytes();
        return bytes <= maxBytes ? null : MMMessage.BLUEPRINT_UPLOAD_REFUSED
                .text(blueprint.header().name(), count(bytes), count(maxBytes)).withStyle(ChatFormatting.RED);
    }

    /**
     * The message for a file that could not be read, naming the file and the error.
     */
    public static Component unreadable(Entry entry, IOException exception) {
        return MMMessage.BLUEPRINT_FILE_UNREADABLE.text(entry.path().getFileName().toString(),
                exception.getMessage()).withStyle(ChatFormatting.RED);
    }

    /**
     * The library file storing the same blueprint under the same name, when there is one; the first
     * by path when there are several. Files whose headers cannot be read are skipped.
     */
    @Nullable
    static Path existing(Path folder, Blueprint.Header header) throws IOException {
        if (!Files.isDirectory(folder)) return null;
        Path found = null;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                if (!path.getFileName().toString().endsWith(".mmbp") || !Files.isRegularFile(path)) continue;
                Blueprint.Header stored;
                try {
                    stored = BlueprintFiles.readHeader(path);
                } catch (IOException e) {
                    continue;
                }
                // Both the same content (hash and size) and the same name are required, so the
                // same blueprint under another name gets its own file. Keeping the smallest path
                // makes the answer independent of listing order.
                if (stored.matches(header.hash(), header.size()) && stored.name().equals(header.name())
                        && (found == null || path.compareTo(found) < 0))
                    found = path;
            }
        }
        return found;
    }

    /**
     * Bake the blueprint's preview, then store it in the library unless a matching file is already
     * there, and tell the caller which file holds it.
     */
    private static void saveWithPreview(Blueprint blueprint, Consumer<Path> saved, Consumer<Path> already,
            Consumer<IOException> failed) {
        // The check for an existing file runs again after baking, because the bake can span many
        // frames and another save may have stored the blueprint meanwhile. The finally block
        // closes the bake on every path, including failures.
        bake(blueprint, bake -> tasks.run(() -> {
            try {
                Blueprint.Header header = blueprint.header();
                Path existing = BlueprintLibrary.existing(folder(), header);
                if (existing != null) return () -> already.accept(existing);
                Path path = save(header, bake.fileStream());
                return () -> {
                    refresh();
                    saved.accept(path);
                };
            } finally {
                bake.close();
            }
        }, failed));
    }

    /**
     * Finish its preview a budget at a frame, then hand it over alongside the blueprint: storing the
     * file waits a little, instead of freezing the client on the spot.
     */
    private static void bake(Blueprint blueprint, Consumer<PreviewBake> then) {
        PreviewBake bake = PreviewBake.start(Minecraft.getInstance(), blueprint);
        // A finished bake skips the queue only when nothing is waiting, so handlers always run in
        // the order their bakes started.
        if (bake.done() && BAKES.isEmpty()) {
            then.accept(bake);
        } else BAKES.add(new PendingBake(bake, then));
    }

    private record PendingBake(PreviewBake bake, Consumer<PreviewBake> then) {}

    @SubscribeEvent
    public static void onRenderTick(RenderFrameEvent.Pre event) {
        long deadline = System.nanoTime() + BAKE_BUDGET_NANOS;
        // Only the head of the queue advances. When it is not finished by the 4 ms deadline, the
        // frame stops and the later bakes keep waiting.
        while (!BAKES.isEmpty() && System.nanoTime() < deadline) {
            PendingBake pending = BAKES.peek();
            pending.bake().advance(deadline);
            if (!pending.bake().done()) return;
            BAKES.poll();
            pending.then().accept(pending.bake());
        }
    }

    private static Path save(Blueprint.Header header, byte[] stream) throws IOException {
        String stem = BlueprintFiles.fileName(header.name());
        Path folder = folder();
        Path path = folder.resolve(stem + ".mmbp");
        int copy = 2;
        // Names that are taken are numbered: "name.mmbp", then "name (2).mmbp", "name (3).mmbp",
        // and so on.
        while (Files.exists(path))
            path = folder.resolve(stem + " (" + copy++ + ").mmbp");
        BlueprintFiles.write(path, stream);
        return path;
    }

    /**
     * Hand a blueprint's stream to the clipboard, as {@value #CLIPBOARD_PREFIX} text. The zip and
     * Base64 run off the main thread, the clipboard is written on it.
     */
    public static void toClipboard(Entry entry, Consumer<String> clipboard, Consumer<Component> copied,
            Consumer<Component> refused) {
        BlueprintTasks.Load load = loadAsync(entry);
        tasks.whenDone(load, () -> {
            Blueprint blueprint = load.blueprint();
            if (blueprint == null) {
                MatterManipulator.LOGGER.warn("Could not read the blueprint {}", entry.path(), load.failure());
                refused.accept(unreadable(entry, load.failure()));
                return; // leave the clipboard as it is
            }
            String name = entry.header().name();

            // Base64 turns every three bytes into four characters, so the length is known before
            // encoding.
            tasks.run(() -> {
                byte[] zipped = BlueprintFiles.zip(blueprint.stream());
                // Computed in long so the sum cannot overflow. For example, 1,000 zipped bytes
                // give 4 * 334 = 1,336 characters plus the 6-character prefix, 1,342 in all.
                long length =
                        CLIPBOARD_PREFIX.length() + 4 * (((long) zipped.length + 2) / 3);
                if (length > CLIPBOARD_CHARS) {
                    MutableComponent refusal =
                            MMMessage.BLUEPRINT_CLIPBOARD_COPY_TOO_LONG.text(name,
                            count(length), count(CLIPBOARD_CHARS));
                    return () -> refused.accept(refusal);
                }
                String text = CLIPBOARD_PREFIX + Base64.getEncoder().encodeToString(zipped);
                return () -> {
                    clipboard.accept(text);
                    copied.accept(MMMessage.BLUEPRINT_CLIPBOARD_COPIED.text(name, count(text.length())));
                };
            }, failure -> refused.accept(unreadable(entry, failure)));
        });
    }

    /**
     * Take clipboard text and save it as a blueprint file. Caller reports outcomes (chat or a screen
     * line). The clipboard is outside the game's control, so malformed text is refused.
     */
    public static void fromClipboard(String text, Consumer<Component> saved, Consumer<Component> refused) {
        Consumer<IOException> failed = failure -> {
            MatterManipulator.LOGGER.warn("Could not save a pasted blueprint", failure);
            refused.accept(MMMessage.BLUEPRINT_FILE_FAILED.text(failure.getMessage()));
        };
        tasks.runPastLogout(() -> {
            ArrayList<Component> refusals = new ArrayList<>(1);
            Blueprint blueprint =
                    clipboardBlueprint(text, MMConfig.BLUEPRINT_BYTES_CEILING, MMConfig.REGION_VOLUME_CEILING,
                    refusals::add);
            // clipboardBlueprint always adds a refusal before it returns null, so get(0) is
            // present.
            if (blueprint == null)
                return () -> refused.accept(refusals.get(0));

            Blueprint.Header header = blueprint.header();
            Consumer<Path> already = path -> saved.accept(alreadyInLibrary(header.name(),
                    Component.literal(path.getFileName().toString())));
            Path existing = BlueprintLibrary.existing(folder(), header);
            // Checked before baking, so a paste already in the library skips the preview bake.
            if (existing != null) return () -> already.accept(existing);

            return () -> saveWithPreview(blueprint, path -> saved.accept(
                    MMMessage.BLUEPRINT_CLIPBOARD_SAVED.text(path.getFileName().toString())),
                    already, failed);
        }, failed);
    }

    /**
     * The blueprint stream a pasted clipboard holds, ready to upload, or {@code null} when the text
     * cannot be one, saying what is wrong with it to {@code refused} first.
     */
    @Nullable
    static byte[] clipboardStream(String text, int maxBytes, long maxVolume, Consumer<Component> refused) {
        Blueprint blueprint = clipboardBlueprint(text, maxBytes, maxVolume, refused);
        return blueprint == null ? null : blueprint.stream();
    }

    @Nullable
    private static Blueprint clipboardBlueprint(String text, int maxBytes, long maxVolume, Consumer<Component> refused) {
        String trimmed = text.strip();
        if (!trimmed.startsWith(CLIPBOARD_PREFIX)) {
            refused.accept(MMMessage.BLUEPRINT_CLIPBOARD_NOT_BLUEPRINT.text(CLIPBOARD_PREFIX));
            return null;
        }
        // The length is checked after stripping and before decoding, which bounds the Base64 and
        // unzip work.
        if (trimmed.length() > CLIPBOARD_CHARS) {
            refused.accept(MMMessage.BLUEPRINT_CLIPBOARD_TOO_LONG.text(count(trimmed.length()),
                    count(CLIPBOARD_CHARS)));
            return null;
        }
        byte[] stream;
        try {
            // lines can wrap Base64
            String base64 = WHITESPACE.matcher(trimmed.substring(CLIPBOARD_PREFIX.length())).replaceAll("");
            stream = BlueprintFiles.unzip(java.util.Base64.getDecoder().decode(base64), maxBytes);
        } catch (BlueprintFiles.TooLargeException e) {
            refused.accept(MMMessage.BLUEPRINT_CLIPBOARD_TOO_LARGE.text(count(maxBytes)));
            return null;
        } catch (IllegalArgumentException | IOException e) {
            // The Base64 decoder throws IllegalArgumentException on bad input. When an exception
            // has no message, its class name is shown instead.
            refused.accept(MMMessage.BLUEPRINT_CLIPBOARD_CORRUPT.text(Objects.requireNonNullElse(e.getMessage(),
                    e.getClass().getSimpleName())));
            return null;
        }
        try {
            return Blueprint.decode(stream, maxBytes, maxVolume, 134217728L);
        } catch (IOException e) {
            refused.accept(MMMessage.BLUEPRINT_CLIPBOARD_UNREADABLE.text(e.getMessage()));
            return null;
        }
    }

    /**
     * Take one packet of a downloaded blueprint, saving the file once the last chunk is in.
     */
    public static void receive(BlueprintDownloadPacket packet) {
        int maxBytes = MMConfig.maxBlueprintBytes();
        // Index 0 always starts a new transfer and discards any transfer in progress. When the
        // announced count is over the bound, download stays null and every chunk of that transfer
        // is dropped. For example, with a limit of 100,000 bytes at most 100000 / 30000 + 1 = 4
        // chunks are allowed.
        if (packet.index() == 0)
            // A server must not make room for more chunks than the size limit can hold
            download = packet.count() <= maxBytes / BlueprintDownloadPacket.CHUNK_BYTES + 1 ? new Download(packet.transferId(),
                    packet.count()) : null;
        Download current = download;
        // A chunk is taken only when it continues the transfer started by its index-0 packet: same
        // id, same count, the next index in order, and still within the size limit. Any other
        // chunk drops the whole transfer, so a later chunk can never be joined to a missing or
        // foreign earlier one.
        if (current == null || current.transferId != packet.transferId() || current.count != packet.count() || current.received != packet.index() || current.bytes.size() + packet.chunk().length > maxBytes) {
            download = null; // Missed, mismatched or oversized packet: drop the transfer
            return;
        }
        current.bytes.writeBytes(packet.chunk());
        // received counts the chunks taken so far, so the file is decoded only after exactly count
        // chunks have arrived.
        if (++current.received < current.count) return;

        // The transfer is cleared before decoding, so the next index-0 packet starts fresh.
        download = null;
        byte[] stream = current.bytes.toByteArray();
        Integer maxVolume = MMConfig.MAX_REGION_VOLUME.get();
        Consumer<IOException> failed = failure -> {
            MatterManipulator.LOGGER.warn("Could not save a downloaded blueprint", failure);
            message(MMMessage.BLUEPRINT_FILE_FAILED.text(failure.getMessage()).withStyle(ChatFormatting.RED));
        };
        // Decoded off the game loop: a heavy blueprint must not stall the game
        tasks.runPastLogout(() -> {
            Blueprint blueprint = Blueprint.decode(stream, maxBytes, maxVolume, 134217728L);
            Blueprint.Header header = blueprint.header();
            // A clickable file name, unlike the plain name the paste path reports.
            Consumer<Path> already = path -> message(alreadyInLibrary(header.name(), fileLink(path)));
            Path existing = BlueprintLibrary.existing(folder(), header);
            if (existing != null) return () -> already.accept(existing);

            return () -> saveWithPreview(blueprint,
                    path -> message(MMMessage.BLUEPRINT_FILE_SAVED.text(fileLink(path))),
                    already, failed);
        }, failed);
    }

    /** The file's name, underlined, opening the library folder when clicked in chat. */
    private static Component fileLink(Path path) {
        String folder = folder().toAbsolutePath().toString();
        return Component.literal(path.getFileName().toString())
                .withStyle(style -> style.withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_FILE, folder)));
    }

    /**
     * A line saying the blueprint is already in the library, naming its file.
     */
    private static Component alreadyInLibrary(String name, Component file) {
        return MMMessage.BLUEPRINT_ALREADY_IN_LIBRARY.text(name, file);
    }

    /**
     * Open the blueprint folder in your file browser, creating it if there is no folder.
     */
    public static void openFolder() {
        Path folder = folder();
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            MatterManipulator.LOGGER.warn("Could not create the blueprint folder {}", folder, e);
            return;
        }
        Util.getPlatform().openFile(folder.toFile());
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        advanceTick();
        LocalPlayer player = Minecraft.getInstance().player;
        InteractionHand hand = ClientEvents.manipulatorHand();
        if (player == null || hand == null) return;
        // null when the held tool has no blueprint reference. MISSING and PAGE are still told,
        // with null.
        String key = ToolState.get(player.getItemInHand(hand)).blueprintRef().map(ref -> key(ref.hash(), ref.size()))
                .orElse(null);
        MISSING.toolBlueprint(key);
        PAGE.toolBlueprint(key, ticks);
    }

    private static String key(String hash, BlockPos size) {
        // For example, hash "abc" and size (3, 4, 5) give "abc-3x4x5".
        return hash + "-" + size.getX() + "x" + size.getY() + "x" + size.getZ();
    }

    /**
     * Advance the library's clock by one client tick.
     */
    static void advanceTick() {
        ticks++;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        download = null;

        // Pending bakes are abandoned but still handed to their handlers, which close them.
        PendingBake pending;
        // Each abandoned bake is still passed to its handler, which closes it.
        while ((pending = BAKES.poll()) != null) {
            pending.bake().abandon();
            pending.then().accept(pending.bake());
        }
        tasks.clear();
        previewLoad = null;
        PAGE.loading(null);
    }

    private static List<Entry> scan(Path folder) {
        ArrayList<Entry> found = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                if (!path.getFileName().toString().endsWith(".mmbp") || !Files.isRegularFile(path)) continue;
                try {
                    found.add(new Entry(path, BlueprintFiles.readHeader(path),
                            Files.getLastModifiedTime(path).toMillis(), Files.size(path)));
                } catch (IOException e) { // A stray or torn file costs only its own row
                    // Each unreadable path is logged once, not on every rescan.
                    if (UNREADABLE.add(path))
                        MatterManipulator.LOGGER.warn("Skipping the unreadable blueprint {}", path, e);
                }
            }
        } catch (IOException e) {
            MatterManipulator.LOGGER.warn("Could not list the blueprint folder {}", folder, e);
        }
        // Sorted by lowercased name, with the path as tiebreak, so the order stays fixed even when
        // names repeat.
        found.sort(Comparator.comparing((Entry entry) -> entry.header().name().toLowerCase(Locale.ROOT))
                .thenComparing(Entry::path));
        return List.copyOf(found);
    }

    private static String count(long value) {
        // Locale.ROOT always groups with commas, so 1048576 becomes "1,048,576".
        return String.format(Locale.ROOT, "%,d", value);
    }

    private static void message(Component message) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player, such as on the title screen, the message is dropped.
        if (player != null) player.displayClientMessage(message, false);
    }

    /**
     * Chunks of one downloaded transfer, gathered in order until count have arrived.
     */
    private static final class Download {
        private final int transferId;
        private final int count;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int received;

        private Download(int transferId, int count) {
            this.transferId = transferId;
            this.count = count;
        }
    }
}
