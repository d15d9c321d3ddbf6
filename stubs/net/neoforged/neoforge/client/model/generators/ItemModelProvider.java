// Stand-in for NeoForge's ItemModelProvider: writes assets/<modid>/models/item/<name>.json for each model built.
package net.neoforged.neoforge.client.model.generators;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public abstract class ItemModelProvider implements DataProvider {
    private final PackOutput output;
    private final String modid;
    private final Map<ResourceLocation, ItemModelBuilder> models = new LinkedHashMap<>();

    /**
     * The ExistingFileHelper is ignored here, while NeoForge's provider uses it to track each
     * generated model.
     */
    public ItemModelProvider(PackOutput output, String modid, ExistingFileHelper existingFileHelper) {
        this.output = output;
        this.modid = modid;
    }

    protected abstract void registerModels();

    public ItemModelBuilder getBuilder(String path) {
        // NeoForge adds the item/ folder only when the path has no slash, so item/foo stays
        // item/foo; this stub always adds it, turning item/foo into item/item/foo.
        ResourceLocation id = path.contains(":") ? ResourceLocation.parse(path) : modLoc(path);
        return models.computeIfAbsent(id, location -> new ItemModelBuilder(
                ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "item/" + location.getPath())));
    }

    public ItemModelBuilder singleTexture(String name, ResourceLocation parent, String textureKey, ResourceLocation texture) {
        return getBuilder(name).parent(new ModelFile.UncheckedModelFile(parent)).texture(textureKey, texture);
    }

    public ResourceLocation modLoc(String name) {
        return ResourceLocation.fromNamespaceAndPath(modid, name);
    }

    public ResourceLocation mcLoc(String name) {
        return ResourceLocation.withDefaultNamespace(name);
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        models.clear();
        registerModels();
        List<CompletableFuture<?>> writes = new ArrayList<>();
        models.forEach((id, model) -> writes.add(DataProvider.saveStable(cache, model.toJson(),
                output.json(PackOutput.Target.RESOURCE_PACK, "models/item", id))));
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    @Override
    public String getName() {
        return "Item Models: " + modid;
    }
}
