package lu.zendarix.matter_manipulator.client.integration.projectred;

import codechicken.lib.render.CCRenderState;
import codechicken.lib.render.buffer.TransformingVertexConsumer;
import codechicken.multipart.api.MultipartClientRegistry;
import codechicken.multipart.api.part.MultiPart;
import codechicken.multipart.api.part.render.PartRenderer;
import codechicken.multipart.block.TileMultipart;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import lu.zendarix.matter_manipulator.api.BlockSnapshot;
import lu.zendarix.matter_manipulator.api.client.ClientIntegrationContext;
import lu.zendarix.matter_manipulator.api.client.ClientPreviewIntegration;
import lu.zendarix.matter_manipulator.api.client.PreviewDetail;
import lu.zendarix.matter_manipulator.common.integration.projectred.MultipartPreviewParts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Two placement paths: a capture carries the parts inside a {@link BlockSnapshot} and we rebuild a detached
 * {@link TileMultipart} from the payload; otherwise we render the stored tile's own parts, turned by the preview
 * transform when it is not the identity. Each part is drawn through its static renderer on the CCRenderState
 * pipeline, bound to the preview buffer.
 */
final class MultipartClientIntegration implements ClientPreviewIntegration {

    /** Least recently used detached tiles are evicted beyond this many payloads. */
    private static final int CACHED_TILES = 256;

    /**
     * Access order (the third argument) makes this an LRU cache. Keys are payload tags hashed by
     * content, so a key must not change after insertion. Optional lets a failed build be cached as
     * empty, so it is not retried, because computeIfAbsent stores nothing for a null result.
     */
    private final Map<CompoundTag, Optional<TileMultipart>> tiles = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CompoundTag, Optional<TileMultipart>> eldest) {
            // This runs after each insert, so the map never holds more than CACHED_TILES entries.
            return size() > CACHED_TILES;
        }
    };

    /**
     * Held weakly so this cache does not keep an old preview context alive. It is compared by
     * identity, not equality.
     */
    private WeakReference<ClientIntegrationContext.StaticPreview> lastContext = new WeakReference<>(null);
    private TileMultipart lastTile;

    @Override
    public boolean renderStatic(
            ClientIntegrationContext.StaticPreview context, PoseStack pose, VertexConsumer out, RenderType layer) {
        // Untransformed live tiles are drawn directly from the source block entity.
        if (context.captured() == null && MultipartPreviewParts.isIdentity(context.transform())) {
            // Anything other than a TileMultipart draws nothing.
            return context.sourceBlockEntity() instanceof TileMultipart live && draw(live, context, pose, out, layer);
        }
        // A new but equal context still rebuilds here; the payload cache then usually returns the
        // same tile.
        if (context != lastContext.get()) {
            // Rebuild the detached tile only when the context changes.
            lastContext = new WeakReference<>(context);
            lastTile = detached(context);
        }
        // Null when there is no usable payload or the tile could not be built.
        if (lastTile == null) return false;
        // One cached tile can serve several contexts, so the level is set again for each draw.
        lastTile.setLevel(context.level());
        try {
            return draw(lastTile, context, pose, out, layer);
        } finally {
            // The cached tile is only attached to a level while it is being drawn.
            lastTile.setLevel(null);
        }
    }

    @Override
    public ItemStack previewIcon(BlockSnapshot captured) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a client level there are no registries to decode the payload, so the icon is
        // empty.
        return level == null ? ItemStack.EMPTY
                : MultipartPreviewParts.icon(captured.payload(MultipartPreviewParts.PAYLOAD), level.registryAccess());
    }

    /** Returns true when the tile has parts to draw. */
    private static boolean draw(
            TileMultipart tile, ClientIntegrationContext.StaticPreview context, PoseStack pose,
            VertexConsumer out, RenderType layer) {
        // An empty tile reports that nothing was drawn and leaves the render state untouched.
        if (tile.getPartList().isEmpty()) return false;

        CCRenderState ccrs = CCRenderState.instance();
        // The render state is a shared instance, so it is reset before binding to clear whatever
        // the last user left.
        ccrs.reset();
        // The pose is applied to each emitted vertex here rather than by the part renderers.
        ccrs.bind(new TransformingVertexConsumer(out, pose), DefaultVertexFormat.BLOCK);
        // Lighting is sampled from the preview view at the preview position.
        ccrs.lightMatrix.locate(context.view(), context.pos());

        for (MultiPart part : tile.getPartList()) {
            PartRenderer<MultiPart> renderer = MultipartClientRegistry.getRenderer(part.getType());
            // Part types without a static renderer are skipped; the tile still counts as drawn.
            if (renderer != null) renderer.renderStatic(part, layer, ccrs);
        }
        return true;
    }

    @Nullable
    private TileMultipart detached(ClientIntegrationContext.StaticPreview context) {
        RegistryAccess registries = context.level().registryAccess();
        CompoundTag payload;
        if (context.captured() != null) {
            payload = context.payload(MultipartPreviewParts.PAYLOAD);
            // Routing is only applied when the context supplies line directions.
            if (!context.lineDirections().isEmpty()) {
                payload = MultipartPreviewParts.routed(payload, context.lineDirections(), registries);
            }
        } else if (context.detail() == PreviewDetail.FULL
                && context.sourceBlockEntity() instanceof TileMultipart live) {
            payload = MultipartPreviewParts.turnedParts(live, context.transform(), registries);
        } else {
            return null;
        }
        if (payload == null) return null;
        // Drop the drop/payment bookkeeping so it does not become part of the cache key.
        payload.remove("drops");
        payload.remove("paid");
        // This tag becomes the cache key, so it must not be modified after this point.
        CompoundTag key = payload;
        // Equal payloads share one detached tile; a payload that fails to build is cached as
        // empty.
        return tiles.computeIfAbsent(key, ignored -> Optional.ofNullable(MultipartPreviewParts.tile(key, registries)))
                .orElse(null);
    }
}
