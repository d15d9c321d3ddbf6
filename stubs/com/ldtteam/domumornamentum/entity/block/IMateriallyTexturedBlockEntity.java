// Stand-in for Domum Ornamentum's IMateriallyTexturedBlockEntity: only what this mod calls.
package com.ldtteam.domumornamentum.entity.block;

import com.ldtteam.domumornamentum.client.model.data.MaterialTextureData;

public interface IMateriallyTexturedBlockEntity {
    MaterialTextureData getTextureData();

    void updateTextureDataWith(MaterialTextureData textureData);
}
