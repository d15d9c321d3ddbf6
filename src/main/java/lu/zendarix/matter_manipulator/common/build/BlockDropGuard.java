package lu.zendarix.matter_manipulator.common.build;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Open drop scopes, one stack per thread. A scope either suppresses a drop at its positions or appends the stack to
 * its own result; removal is identity-based and close may be called more than once.
 */
public final class BlockDropGuard {
    public enum Mode { SUPPRESS, CAPTURE }

    /**
     * One list per thread, in opening order. Scopes opened on another thread are never seen here.
     */
    private static final ThreadLocal<List<Scope>> ACTIVE = ThreadLocal.withInitial(ArrayList::new);

    private BlockDropGuard() {}

    /**
     * Positions are packed BlockPos longs. The set is kept by reference, not copied.
     */
    public static Scope suppress(ResourceKey<Level> dimension, LongSet positions) {
        return open(Mode.SUPPRESS, dimension, positions);
    }

    public static Scope capture(ResourceKey<Level> dimension, LongSet positions) {
        return open(Mode.CAPTURE, dimension, positions);
    }

    /**
     * New scopes are appended, so the most recent one is treated as innermost.
     */
    private static Scope open(Mode mode, ResourceKey<Level> dimension, LongSet positions) {
        var scope = new Scope(mode, dimension, positions);
        ACTIVE.get().add(scope);
        return scope;
    }

    /** True when the drop is consumed and must not reach the world. */
    public static boolean intercept(ResourceKey<Level> dimension, BlockPos pos, ItemStack stack) {
        long packed = pos.asLong();
        var active = ACTIVE.get();
        // innermost scope wins; an empty stack still suppresses
        for (int index = active.size() - 1; index >= 0; index--) {
            var scope = active.get(index);
            if (scope.dimension.equals(dimension) && scope.positions.contains(packed)) {
                // A copy is stored so later changes to the dropped stack do not alter the captured
                // result.
                if (scope.mode == Mode.CAPTURE && !stack.isEmpty()) scope.captured.add(stack.copy());
                return true;
            }
        }
        return false;
    }

    public static final class Scope implements AutoCloseable {
        private final Mode mode;
        private final ResourceKey<Level> dimension;
        private final LongSet positions;
        private final List<ItemStack> captured = new ArrayList<>();

        private Scope(Mode mode, ResourceKey<Level> dimension, LongSet positions) {
            this.mode = mode;
            this.dimension = dimension;
            this.positions = positions;
        }

        public Mode mode() { return mode; }

        /** Returns the stacks captured so far and clears them. */
        public List<ItemStack> takeCaptured() {
            // Returns an immutable snapshot taken before the list is cleared.
            var drops = List.copyOf(captured);
            captured.clear();
            return drops;
        }

        @Override
        public void close() {
            ACTIVE.get().remove(this);
        }
    }
}
