package lu.zendarix.matter_manipulator.client.blueprint;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The client-side guard that reports each missing-blueprint notice once, until the tool's
 * blueprint changes or the guard is reset.
 */
final class MissingBlueprintReports {
    private final Set<String> reported = new HashSet<>();
    @Nullable
    private String toolBlueprint;

    /**
     * @param key what identifies the notice
     * @return whether this key has not been reported before
     */
    boolean report(String key) {
        // Set.add returns false for a key already present.
        return reported.add(key);
    }

    /**
     * Forget what was reported when the tool's blueprint changes.
     */
    void toolBlueprint(@Nullable String key) {
        // Repeating the same key, null included, keeps what was reported.
        if (!Objects.equals(key, toolBlueprint)) {
            toolBlueprint = key;
            reported.clear();
        }
    }

    void reset() {
        // The tool's key is kept, so calling toolBlueprint with it again does not clear.
        reported.clear();
    }
}
