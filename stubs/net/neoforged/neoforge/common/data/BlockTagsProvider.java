// Stand-in for NeoForge's BlockTagsProvider: writes data/<modid>/tags/block/<tag>.json for each tag a subclass adds.
package net.neoforged.neoforge.common.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public abstract class BlockTagsProvider implements DataProvider {
    private final PackOutput output;
    private final CompletableFuture<HolderLookup.Provider> lookupProvider;
    private final String modId;
    private final Map<ResourceLocation, List<String>> tags = new LinkedHashMap<>();

    public BlockTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider, String modId,
                             ExistingFileHelper existingFileHelper) {
        this.output = output;
        this.lookupProvider = lookupProvider;
        this.modId = modId;
    }

    protected abstract void addTags(HolderLookup.Provider provider);

    /** The tag's builder; the tag is written even when nothing is added to it. */
    protected TagAppender tag(TagKey<Block> tag) {
        return new TagAppender(tags.computeIfAbsent(tag.location(), id -> new ArrayList<>()));
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        return lookupProvider.thenCompose(provider -> {
            tags.clear();
            addTags(provider);
            List<CompletableFuture<?>> writes = new ArrayList<>();
            tags.forEach((id, values) -> {
                JsonArray array = new JsonArray();
                values.forEach(array::add);
                JsonObject json = new JsonObject();
                json.add("values", array);
                writes.add(DataProvider.saveStable(cache, json, output.json(PackOutput.Target.DATA_PACK, "tags/block", id)));
            });
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    @Override
    public String getName() {
        return "Tags for minecraft:block mod id " + modId;
    }

    public static class TagAppender {
        private final List<String> values;

        TagAppender(List<String> values) {
            this.values = values;
        }

        public TagAppender add(Block block) {
            values.add(BuiltInRegistries.BLOCK.getKey(block).toString());
            return this;
        }

        /**
         * References are never checked here, while vanilla's tags provider fails the run when a
         * tag names a tag that is neither built by it nor known to exist.
         */
        public TagAppender addTag(TagKey<Block> tag) {
            values.add("#" + tag.location());
            return this;
        }
    }
}
