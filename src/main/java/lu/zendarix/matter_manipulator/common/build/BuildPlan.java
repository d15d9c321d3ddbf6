/*
 * Immutable plan for one dimension: primary changes plus finalizers that must all be CONFIGURE
 * changes. The compact constructor copies both lists and rejects a null dimension or any other
 * finalizer kind.
 */
package lu.zendarix.matter_manipulator.common.build;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Validated set of changes to apply to one level. */
public record BuildPlan(
        ResourceKey<Level> dimension,
        List<BlockChange> changes,
        List<BlockChange> finalizers
) {
    public BuildPlan {
        Objects.requireNonNull(dimension, "dimension");
        changes = List.copyOf(changes);
        finalizers = List.copyOf(finalizers);
        if (finalizers.stream().anyMatch(change -> change.kind() != BlockChange.Kind.CONFIGURE)) {
            throw new IllegalArgumentException("Build plan finalizers must be CONFIGURE changes");
        }
    }

    /** Primary changes with no deferred state finalizers. */
    public BuildPlan(ResourceKey<Level> dimension, List<BlockChange> changes) {
        this(dimension, changes, List.of());
    }

    /**
     * Counts both lists, e.g. 10 changes and 2 finalizers give 12, the figure shown when a build
     * starts.
     */
    public int totalOperations() {
        return changes.size() + finalizers.size();
    }
}
