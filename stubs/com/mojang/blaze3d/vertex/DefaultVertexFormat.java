// Stand-in for Minecraft's DefaultVertexFormat: the vanilla vertex layouts this mod draws with.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat(List.of(VertexFormatElement.POSITION,
            VertexFormatElement.COLOR, VertexFormatElement.UV0, VertexFormatElement.UV2,
            VertexFormatElement.NORMAL, VertexFormatElement.PADDING));
    public static final VertexFormat NEW_ENTITY = new VertexFormat(List.of(VertexFormatElement.POSITION,
            VertexFormatElement.COLOR, VertexFormatElement.UV0, VertexFormatElement.UV1,
            VertexFormatElement.UV2, VertexFormatElement.NORMAL, VertexFormatElement.PADDING));
    public static final VertexFormat POSITION_COLOR = new VertexFormat(List.of(VertexFormatElement.POSITION,
            VertexFormatElement.COLOR));
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat(List.of(VertexFormatElement.POSITION,
            VertexFormatElement.COLOR, VertexFormatElement.NORMAL, VertexFormatElement.PADDING));
}
