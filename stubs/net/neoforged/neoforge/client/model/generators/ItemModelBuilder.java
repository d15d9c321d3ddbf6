// Stand-in for NeoForge's ItemModelBuilder: an item model's parent and textures, as JSON.
package net.neoforged.neoforge.client.model.generators;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

public class ItemModelBuilder extends ModelFile {
    private ModelFile parent;
    private final Map<String, String> textures = new LinkedHashMap<>();

    public ItemModelBuilder(ResourceLocation location) {
        super(location);
    }

    public ItemModelBuilder parent(ModelFile parent) {
        this.parent = parent;
        return this;
    }

    /**
     * NeoForge's builder checks through ExistingFileHelper that the texture exists and throws when
     * it does not; this stub stores any texture unchecked.
     */
    public ItemModelBuilder texture(String key, ResourceLocation texture) {
        textures.put(key, texture.toString());
        return this;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (parent != null) json.addProperty("parent", parent.getLocation().toString());
        if (!textures.isEmpty()) {
            JsonObject map = new JsonObject();
            textures.forEach(map::addProperty);
            json.add("textures", map);
        }
        return json;
    }
}
