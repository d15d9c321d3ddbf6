/*
 * Stores a sparse 3D preview as 16³ sections of block states, with optional per-cell visuals,
 * keyed by packed section position. Builder fills the sections cell by cell under a position limit
 * and records whether anything was refused. build then turns each section into an immutable
 * Section, reusing the previous content's instance wherever the contents are equal.
 */
package lu.zendarix.matter_manipulator.client.preview;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;

public final class PreviewContent {

    /**
     * Has no sections and is not truncated; it can be passed as the previous content on a first
     * build.
     */
    public static final PreviewContent EMPTY = new PreviewContent(Map.of(), 0, 0, false);

    /** Keyed by the packed section position ({@link SectionPos#asLong}), in insertion order. */
    private final Map<Long, Section> sections;

    /**
     * Non-air cells summed over all sections; positions also counts cells holding air.
     */
    final int blocks;
    final int positions;
    /**
     * Set when the builder refused a cell because of its limit, or when markTruncated was called.
     */
    final boolean truncated;

    private PreviewContent(Map<Long, Section> sections, int blocks, int positions, boolean truncated) {
        this.sections = sections;
        this.blocks = blocks;
        this.positions = positions;
        this.truncated = truncated;
    }

    public Collection<Section> sections() {
        return sections.values();
    }

    public Section section(long key) {
        return sections.get(key);
    }

    boolean isEmpty() {
        return positions == 0;
    }

    /** Single-cell lookup; null where the content has no cell. */
    BlockState state(int x, int y, int z) {
        // The arithmetic shift floors negative coordinates and the mask gives the local cell, so x
        // = -1 maps to section -1, local 15.
        Section section = sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
        return section == null ? null : section.states[Section.index(x & 15, y & 15, z & 15)];
    }

    PreviewVisual visual(int x, int y, int z) {
        Section section = sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
        // A section's visuals array is null when none of its cells were given a visual.
        return section == null || section.visuals == null ? null : section.visuals[Section.index(x & 15, y & 15, z & 15)];
    }

    /** One 16³ block of the content, dense-indexed {@code x | z<<4 | y<<8}. */
    public static final class Section {
        public final long key;
        public final int originX;
        public final int originY;
        public final int originZ;
        public final BlockState[] states;
        final PreviewVisual[] visuals;
        final int positions;
        /** Non-air cells. */
        final int blocks;

        private Section(long key, BlockState[] states, PreviewVisual[] visuals) {
            this.key = key;
            // The section coordinate unpacked from the key is scaled to the block coordinate of
            // the section's minimum corner.
            this.originX = SectionPos.sectionToBlockCoord(SectionPos.x(key));
            this.originY = SectionPos.sectionToBlockCoord(SectionPos.y(key));
            this.originZ = SectionPos.sectionToBlockCoord(SectionPos.z(key));
            this.states = states;
            this.visuals = visuals;
            // Every non-null cell counts as a position, air included; only non-air cells count as
            // blocks.
            int positions = 0;
            int blocks = 0;
            for (BlockState state : states) {
                if (state != null) {
                    positions++;
                    if (!state.isAir()) blocks++;
                }
            }
            this.positions = positions;
            this.blocks = blocks;
        }

        public static int index(int x, int y, int z) {
            // index(3, 2, 5) = 3 | 80 | 512 = 595, and x, z and y decode 595 back to 3, 5 and 2. y
            // needs no mask because a valid index stays below 4096.
            return x | (z << 4) | (y << 8);
        }

        public static int x(int index) {
            return index & 15;
        }

        public static int y(int index) {
            return index >> 8;
        }

        public static int z(int index) {
            return (index >> 4) & 15;
        }

        PreviewVisual visual(int index) {
            return visuals == null ? null : visuals[index];
        }

        private boolean sameContents(Section other) {
            // Arrays.equals compares element by element with equals, and two null visuals arrays
            // count as equal.
            return Arrays.equals(states, other.states) && Arrays.equals(visuals, other.visuals);
        }
    }

    /** Mutable accumulator; the last section is cached so consecutive cells in it cost a single lookup. */
    static final class Builder {

        private final Map<Long, BlockState[]> states = new LinkedHashMap<>();
        /** Lazily allocated per section; stays empty while no cell has a visual. */
        private final Map<Long, PreviewVisual[]> visuals = new LinkedHashMap<>();
        private final int limit;
        private int positions;
        private boolean truncated;
        private long lastKey = Long.MIN_VALUE;
        /**
         * Together with lastKey, keeps the array of the previous add's section, so a run of cells
         * in one section skips the map lookup.
         */
        private BlockState[] lastStates;

        Builder(int limit) {
            this.limit = limit;
        }

        boolean add(int x, int y, int z, BlockState state, PreviewVisual visual) {
            long key = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            BlockState[] sectionStates = key == lastKey ? lastStates : states.get(key);
            if (sectionStates == null) {
                // A missing section means the cell is new, so at the limit the section is not
                // allocated and the add is refused.
                if (positions >= limit) {
                    truncated = true;
                    return false;
                }
                sectionStates = new BlockState[4096];
                states.put(key, sectionStates);
            }
            lastKey = key;
            lastStates = sectionStates;
            int index = Section.index(x & 15, y & 15, z & 15);
            // Overwriting a cell that is already set does not raise positions and succeeds even at
            // the limit; only a new cell is refused.
            if (sectionStates[index] == null) {
                if (positions >= limit) {
                    truncated = true;
                    return false;
                }
                positions++;
            }
            sectionStates[index] = Objects.requireNonNull(state);
            // While no cell anywhere has a visual and none is given, the visuals map is not
            // consulted at all. A null visual on a section that has an array clears that cell's
            // old visual.
            PreviewVisual[] sectionVisuals = visual == null && visuals.isEmpty() ? null : visuals.get(key);
            if (visual != null && sectionVisuals == null) {
                sectionVisuals = new PreviewVisual[4096];
                visuals.put(key, sectionVisuals);
            }
            if (sectionVisuals != null) sectionVisuals[index] = visual;
            return true;
        }

        boolean add(BlockPos local, BlockState state, PreviewVisual visual) {
            return add(local.getX(), local.getY(), local.getZ(), state, visual);
        }

        void markTruncated() {
            truncated = true;
        }

        PreviewContent build(PreviewContent previous) {
            // With no positions the result is a fresh empty content that still carries the
            // truncated flag, for example after a limit of 0 refused the first add.
            if (positions == 0) return new PreviewContent(Map.of(), 0, 0, truncated);
            var sections = new LinkedHashMap<Long, Section>();
            int blocks = 0;
            for (var entry : states.entrySet()) {
                Section section = new Section(entry.getKey(), entry.getValue(), visuals.get(entry.getKey()));
                // Reuse the previous instance when the section is unchanged.
                Section old = previous.section(entry.getKey());
                sections.put(entry.getKey(), old != null && old.sameContents(section) ? old : section);
                blocks += section.blocks;
            }
            // Each new Section holds the builder's own arrays rather than copies, so any add to
            // this builder after build would show through in the built content.
            return new PreviewContent(Collections.unmodifiableMap(sections), blocks, positions, truncated);
        }
    }
}
