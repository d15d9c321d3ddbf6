// Stand-in for CB Multipart's MultipartClientRegistry: the renderer of each part type.
package codechicken.multipart.api;

import codechicken.multipart.api.part.MultiPart;
import codechicken.multipart.api.part.render.PartRenderer;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class MultipartClientRegistry {
    private static final Map<MultipartType<?>, PartRenderer<?>> RENDERERS = new HashMap<>();

    public static synchronized <T extends MultiPart> void register(MultipartType<? extends T> type, PartRenderer<T> renderer) {
        RENDERERS.put(type, renderer);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends MultiPart> @Nullable PartRenderer<T> getRenderer(MultipartType<?> type) {
        return (PartRenderer<T>) RENDERERS.get(type);
    }
}
