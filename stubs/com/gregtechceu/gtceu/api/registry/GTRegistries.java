// Stand-in for GTCEu's GTRegistries: only the cover registry this mod reads.
package com.gregtechceu.gtceu.api.registry;

import com.gregtechceu.gtceu.api.cover.CoverDefinition;

public final class GTRegistries {
    public static final GTRegistry.RL<CoverDefinition> COVERS = new GTRegistry.RL<>();

    private GTRegistries() {
    }
}
