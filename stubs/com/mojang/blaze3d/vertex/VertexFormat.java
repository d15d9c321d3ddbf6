// Stand-in for Minecraft's VertexFormat: an ordered list of elements with their byte offsets.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;

    public VertexFormat(List<VertexFormatElement> elements) {
        this.elements = List.copyOf(elements);
        this.offsets = new int[this.elements.size()];
        int offset = 0;
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = offset;
            offset += this.elements.get(i).byteSize();
        }
        this.vertexSize = offset;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** Byte offset of the element inside a vertex, or -1 when the format lacks it. */
    public int getOffset(VertexFormatElement element) {
        int index = elements.indexOf(element);
        return index < 0 ? -1 : offsets[index];
    }

    public enum Mode {
        LINES,
        LINE_STRIP,
        DEBUG_LINES,
        DEBUG_LINE_STRIP,
        TRIANGLES,
        TRIANGLE_STRIP,
        TRIANGLE_FAN,
        QUADS;

        public int indexCount(int vertices) {
            return switch (this) {
                // Lines are drawn as thin quads, so both take six indices per four vertices.
                case LINES, QUADS -> vertices / 4 * 6;
                default -> vertices;
            };
        }
    }

    public enum IndexType {
        SHORT(2),
        INT(4);

        public final int bytes;

        IndexType(int bytes) {
            this.bytes = bytes;
        }

        public static IndexType least(int indexCount) {
            return (indexCount & -65536) != 0 ? INT : SHORT;
        }
    }
}
