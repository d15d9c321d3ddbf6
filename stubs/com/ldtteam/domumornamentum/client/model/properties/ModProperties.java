// Stand-in for Domum Ornamentum's ModProperties: only what this mod calls.
package com.ldtteam.domumornamentum.client.model.properties;

import com.ldtteam.domumornamentum.client.model.data.MaterialTextureData;

import net.neoforged.neoforge.client.model.data.ModelProperty;

public final class ModProperties {
    public static final ModelProperty<MaterialTextureData> MATERIAL_TEXTURE_PROPERTY = new ModelProperty<>();

    private ModProperties() {
    }
}
