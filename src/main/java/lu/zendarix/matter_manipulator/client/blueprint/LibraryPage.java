package lu.zendarix.matter_manipulator.client.blueprint;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import lu.zendarix.matter_manipulator.common.blueprint.Blueprint;
import lu.zendarix.matter_manipulator.common.blueprint.BlueprintRef;

import org.jetbrains.annotations.Nullable;

/**
 * The library page's decisions, held apart from screens, buttons and bytes so that each of
 * them is testable on its own: a pure function, or an object driven the way the page
 * drives it.
 */
public final class LibraryPage {

    /** Minimum ticks between the end of one upload and the start of the next. */
    static final int UPLOAD_GAP_TICKS = 20;

    /** How long Load stays locked waiting for the tool to confirm an upload before it
     * offers again. */
    static final int UPLOAD_TIMEOUT_TICKS = 200;

    /** A second press on the same entry inside this window is a double-click. */
    static final long DOUBLE_CLICK_MILLIS = 500;

    /* --------------------------------- upload, load ---------------------------------- */

    /** Name of the blueprint being read for an upload, if any. */
    @Nullable
    private String loading;
    /** Key of an upload the tool has not confirmed yet. */
    @Nullable
    private String pending;
    /** Name of the pending upload, for the label. */
    @Nullable
    private String pendingName;
    /** When the pending upload was sent, and when the last upload settled. */
    private long sent;
    /**
     * Far enough in the past that the first upload is allowed at once, yet only half the range, so
     * now - settled cannot overflow.
     */
    private long settled = Long.MIN_VALUE / 2;

    boolean canUpload(long now) {
        // Blocked while a read runs, while the tool has not confirmed, and for UPLOAD_GAP_TICKS
        // after the last settle.
        return loading == null && pending == null && now - settled >= UPLOAD_GAP_TICKS;
    }

    void loading(@Nullable String name) {
        loading = name;
    }

    void uploaded(String key, String name, long now) {
        pending = key;
        pendingName = name;
        sent = now;
        settled = now;
    }

    /** What is still in flight, named for the label. */
    @Nullable
    String uploading() {
        // A running read is named before an unconfirmed upload.
        return loading != null ? loading : pendingName;
    }

    /**
     * The blueprint the tool now reports, at a time. A pending upload settles when the
     * tool reports its key, or once the timeout has passed.
     */
    void toolBlueprint(@Nullable String key, long now) {
        // Any other key, or null, leaves the upload pending until the timeout. Both times are in
        // ticks.
        if (pending != null && (pending.equals(key) || now - sent >= UPLOAD_TIMEOUT_TICKS)) {
            pending = null;
            pendingName = null;
            // The gap before the next upload counts from here.
            settled = now;
        }
    }

    /* ----------------------- closing, and closing's aftermath ------------------------ */

    /**
     * Whether a press comes too soon after the page last closed to be meant for it.
     */
    public static boolean ignoresPress(long closedAt, long now) {
        // Times here are in milliseconds.
        return now - closedAt < DOUBLE_CLICK_MILLIS;
    }

    /**
     * Whether the header is the blueprint the tool holds: same hash, size and name.
     */
    public static boolean isToolBlueprint(Blueprint.Header item, @Nullable BlueprintRef wanted) {
        // The name counts too, so the same blueprint saved under another name is a different
        // entry.
        return wanted != null && item.matches(wanted.hash(), wanted.size())
                && wanted.name().equals(item.name());
    }

    /**
     * The selection a fresh open should start on: the entry the tool holds, and nothing
     * otherwise.
     */
    @Nullable
    public static Path initialSelection(List<BlueprintLibrary.Entry> entries,
                                        @Nullable BlueprintRef wanted) {
        for (var entry : entries) {
            // The first matching entry wins.
            if (isToolBlueprint(entry.header(), wanted)) return entry.path();
        }
        return null;
    }

    /* --------------------------------- selection ------------------------------------- */

    /** The row the selection points at, or -1. */
    public static int indexOf(List<BlueprintLibrary.Entry> entries, @Nullable Path selected) {
        for (int i = 0; i < entries.size(); i++) {
            // A null selection never matches, which gives -1.
            if (entries.get(i).path().equals(selected)) return i;
        }
        return -1;
    }

    /** One step from the current row. With no current row, moving down starts at the top
     * and moving up at the bottom. */
    public static int moved(int from, int delta, int count) {
        // With no current row and an empty list, moving up gives -1. A delta of 0 counts as moving
        // up.
        if (from < 0) return delta > 0 ? 0 : count - 1;
        return Math.max(0, Math.min(count - 1, from + delta));
    }

    /** The scroll that brings a row inside the visible area. */
    public static int scrollToShow(int scroll, int index, int rowStride, int viewH) {
        int top = index * rowStride;
        if (top < scroll) return top;
        // Scrolls just far enough to show the row's bottom edge. With rows 20 apart in a view of
        // 100, row 10 at scroll 0 gives 120.
        return Math.max(scroll, top + rowStride - viewH);
    }

    /** The translation key for why Load would refuse, or {@code null} when it would not. */
    @Nullable
    public static String loadRefusal(@Nullable Blueprint.Header selected,
                                     @Nullable BlueprintRef toolBlueprint,
                                     boolean canUpload) {
        // Checked in this order, so an empty selection is reported before a busy one.
        if (selected == null) return "library_load_none";
        if (isToolBlueprint(selected, toolBlueprint)) return "library_load_current";
        return canUpload ? null : "library_load_busy";
    }

    /** Whether a press at {@code now} is the second half of a double-click: the same
     * blueprint, clicked again inside the window measured from the first click. */
    public static boolean isDoubleClick(@Nullable Path lastClicked, long lastClickedAt,
                                        Path clicked, long now) {
        return clicked.equals(lastClicked) && now - lastClickedAt < DOUBLE_CLICK_MILLIS;
    }

    /** The scroll position kept within the content: never past the bottom or above the top. */
    public static int clampScroll(int scroll, int contentH, int viewH) {
        // The max is applied last, so content shorter than the view pins the scroll to 0. Content
        // 80 in a view of 100 gives 0.
        return Math.max(0, Math.min(scroll, contentH - viewH));
    }

    /**
     * The row under {@code mouseY}, or -1 when it is outside the body or past the last row.
     *
     * @param top the first row's y; rows are {@code stride} apart from there.
     */
    public static int rowAt(int mouseY, int top, int bodyH, int scroll, int stride, int count) {
        if (mouseY < top || mouseY >= top + bodyH) return -1;
        // Example: with top 10, scroll 45 and stride 20, mouseY 30 gives row (30 - 10 + 45) / 20 =
        // 3.
        int index = (mouseY - top + scroll) / stride;
        return index < count ? index : -1;
    }

    /**
     * The mods in the list that are not loaded, in the list's order.
     */
    static List<String> missingMods(List<String> required, Predicate<String> isKnown) {
        // Duplicates in the list are kept.
        return required.stream().filter(id -> !isKnown.test(id)).toList();
    }

    /* --------------------------------- preview --------------------------------------- */

    /**
     * The bridge from a selection to a preview. A new selection drops the previous load
     * and starts one for its key; once the blueprint is decoded, {@code build} is applied
     * once and its result kept until the selection changes.
     */
    public static final class Preview<T> {
        @Nullable
        private BlueprintTasks.Key key;
        @Nullable
        private BlueprintTasks.Load load;
        @Nullable
        private T built;

        /**
         * Follow the selection and return its preview.
         *
         * @return the preview, or {@code null} while there is none yet.
         */
        @Nullable
        public T update(@Nullable BlueprintLibrary.Entry selected, Function<Blueprint, T> build) {
            if (selected == null) {
                clear();
                return null;
            }
            Blueprint.Header header = selected.header();
            var next = new BlueprintTasks.Key(selected.path(), header.hash(), header.size());
            // The key includes hash and size, so a changed file at the same path starts a new
            // load.
            if (!next.equals(key)) {
                clear();
                key = next;
                load = BlueprintLibrary.loadAsync(selected);
            }
            var blueprint = load.blueprint();
            // build runs once per key. If it returns null, it is tried again on the next update.
            if (built == null && blueprint != null) built = build.apply(blueprint);
            return built;
        }

        @Nullable
        public BlueprintTasks.Load load() {
            return load;
        }

        /** Drop what the preview held, abandoning its load if nobody else waits on it. */
        public void clear() {
            // A load that has finished or has waiters is left to them.
            if (load != null) BlueprintLibrary.tasks.abandon(load);
            key = null;
            load = null;
            built = null;
        }
    }
}
