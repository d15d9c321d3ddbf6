// Stand-in for CB Multipart's PartRenderer: draws one kind of part.
package codechicken.multipart.api.part.render;

import codechicken.lib.render.CCRenderState;
import codechicken.multipart.api.part.MultiPart;

import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.Nullable;

public interface PartRenderer<T extends MultiPart> {
    /** Draws the part's static geometry for the layer; true when something was drawn. */
    default boolean renderStatic(T part, @Nullable RenderType layer, CCRenderState ccrs) {
        return false;
    }
}
