// Stand-in for NeoForge's ChunkRenderTypeSet: an ordered set of block render layers.
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    /**
     * Keeps the first-given order of the layers; NeoForge orders them by chunk layer index
     * instead.
     */
    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(List.copyOf(new LinkedHashSet<>(List.of(types))));
    }

    public List<RenderType> asList() {
        return types;
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
