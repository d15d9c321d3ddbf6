/*
 * Keeps a copy of the block states inside an inclusive box, read from the level in budgeted slices
 * over successive calls. advance reads each section into a fresh record and stages it if its
 * states or block-entity stamps differ from the published copy. Only when a full pass ends does it
 * swap the staged sections in and bump version, so readers never see a half-finished pass. After
 * the first complete pass, a new pass starts only once refreshTicks have elapsed since the
 * previous pass began.
 */
package lu.zendarix.matter_manipulator.client.preview;

import java.util.Arrays;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Detached, incrementally refreshed sampler over the exact source box. */
public final class PreviewSourceSnapshot {
    /**
     * The level takes part only in record equality; min and max are inclusive corners.
     */
    public record Key(Object level, BlockPos min, BlockPos max) {}

    final Key key;
    /**
     * Section keys in y, z, x order with x varying fastest; sections holds the published copy and
     * pending the staged changes, both parallel to this array.
     */
    private final long[] sectionKeys;
    private final Section[] sections, pending;
    /**
     * cursor is the index of the next section key to read; version counts published passes.
     */
    private int cursor, version;
    private long lastPassTick;
    private boolean complete, changed;

    public PreviewSourceSnapshot(Key key) {
        this.key = key;
        var low = SectionPos.of(key.min());
        var high = SectionPos.of(key.max());
        // For example, min (0,0,0) and max (20,5,40) span sections x 0..1, y 0..0 and z 0..2,
        // giving 2 * 1 * 3 = 6.
        int total = (high.x() - low.x() + 1) * (high.y() - low.y() + 1) * (high.z() - low.z() + 1);
        sectionKeys = new long[total];
        int i = 0;
        for (int y = low.y(); y <= high.y(); y++)
            for (int z = low.z(); z <= high.z(); z++)
                for (int x = low.x(); x <= high.x(); x++) sectionKeys[i++] = SectionPos.asLong(x, y, z);
        sections = new Section[total];
        pending = new Section[total];
    }

    static long volume(BlockPos min, BlockPos max) {
        // The long casts keep large boxes from overflowing int. The count is inclusive, so min
        // equal to max gives 1 and a box from 0 to 9 on each axis gives 1000.
        return ((long) max.getX() - min.getX() + 1)
                * ((long) max.getY() - min.getY() + 1)
                * ((long) max.getZ() - min.getZ() + 1);
    }

    boolean complete() { return complete; }
    int version() { return version; }

    public boolean advance(
            BlockGetter level, ToIntFunction<BlockPos> stamp, long gameTime, int refreshTicks, int budget
    ) {
        // With refreshTicks 20 and a pass that started at tick 100, a call at tick 115 returns
        // false (15 < 20) and a call at tick 120 starts a new pass.
        if (complete && cursor == 0 && gameTime - lastPassTick < refreshTicks) return false;
        if (cursor == 0) lastPassTick = gameTime;
        int inspected = 0;
        // The budget is checked before each section, so one call can overshoot it by up to one
        // section's worth of blocks; edge sections only partly inside the box count fewer.
        while (cursor < sectionKeys.length && inspected < budget) {
            var section = read(level, stamp, sectionKeys[cursor]);
            inspected += section.inspected;
            // Compares against the published copy, not the staged one, and drops unchanged
            // sections.
            if (sections[cursor] == null || !sections[cursor].sameContents(section)) {
                pending[cursor] = section;
                changed = true;
            }
            cursor++;
        }
        // A partial pass returns false and keeps its staged sections for the next call.
        if (cursor < sectionKeys.length) return false;
        cursor = 0;
        // A full pass with no changes on a complete snapshot restarts without bumping version, so
        // true means new data was published.
        if (!changed && complete) return false;
        // Slots with nothing staged keep their previous section objects.
        for (int i = 0; i < pending.length; i++) if (pending[i] != null) {
            sections[i] = pending[i];
            pending[i] = null;
        }
        changed = false;
        complete = true;
        version++;
        return true;
    }

    private Section read(BlockGetter level, ToIntFunction<BlockPos> stamp, long sectionKey) {
        int originX = SectionPos.sectionToBlockCoord(SectionPos.x(sectionKey));
        int originY = SectionPos.sectionToBlockCoord(SectionPos.y(sectionKey));
        int originZ = SectionPos.sectionToBlockCoord(SectionPos.z(sectionKey));
        var min = key.min();
        var max = key.max();
        var states = new BlockState[4096];
        int[] stamps = null;
        int inspected = 0;
        var pos = new BlockPos.MutableBlockPos();
        // Limits the loops to the part of this section inside the box; cells outside the box stay
        // null.
        for (int y = Math.max(originY, min.getY()); y <= Math.min(originY + 15, max.getY()); y++)
            for (int z = Math.max(originZ, min.getZ()); z <= Math.min(originZ + 15, max.getZ()); z++)
                for (int x = Math.max(originX, min.getX()); x <= Math.min(originX + 15, max.getX()); x++) {
                    pos.set(x, y, z);
                    var state = level.getBlockState(pos);
                    // Masking with 15 gives local coordinates for negative values as well, e.g. x
                    // = -1 gives 15.
                    int index = PreviewContent.Section.index(x & 15, y & 15, z & 15);
                    states[index] = state;
                    if (state.hasBlockEntity()) {
                        // Allocated lazily, so a section without block entities keeps null stamps,
                        // and two such sections still match in sameContents.
                        if (stamps == null) stamps = new int[4096];
                        stamps[index] = stamp.applyAsInt(pos);
                    }
                    inspected++;
                }
        return new Section(originX, originY, originZ, states, stamps, inspected);
    }

    void forEach(Visitor visitor) {
        var pos = new BlockPos.MutableBlockPos();
        // Reads only the published sections, so staged changes stay invisible. The one mutable
        // position is reused for every call, so a visitor must copy it to keep it, and stamp is 0
        // when the section has no stamp array.
        for (var section : sections) if (section != null) {
            for (int index = 0; index < 4096; index++) {
                var state = section.states[index];
                if (state == null || state.isAir()) continue;
                pos.set(section.originX + PreviewContent.Section.x(index),
                        section.originY + PreviewContent.Section.y(index),
                        section.originZ + PreviewContent.Section.z(index));
                visitor.visit(pos, state, section.stamps == null ? 0 : section.stamps[index]);
            }
        }
    }

    interface Visitor { void visit(BlockPos pos, BlockState state, int stamp); }
    /**
     * Needs its own sameContents because record equality compares arrays by reference; origin and
     * inspected are ignored.
     */
    private record Section(int originX, int originY, int originZ, BlockState[] states, int[] stamps, int inspected) {
        boolean sameContents(Section other) {
            return Arrays.equals(states, other.states) && Arrays.equals(stamps, other.stamps);
        }
    }
}
