// Stand-in for NeoForge's RenderTypeHelper: maps a block layer to the entity render type drawing it outside the world.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

public class RenderTypeHelper {
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        if (chunkRenderType == RenderType.solid()) return Sheets.solidBlockSheet();
        if (chunkRenderType == RenderType.translucent()) return Sheets.translucentCullBlockSheet();
        return Sheets.cutoutBlockSheet();
    }
}
