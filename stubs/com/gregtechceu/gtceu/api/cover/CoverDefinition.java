// Stand-in for GTCEu's CoverDefinition: a registered cover kind that creates its behaviour, only what this mod calls.
package com.gregtechceu.gtceu.api.cover;

import com.gregtechceu.gtceu.api.capability.ICoverable;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public class CoverDefinition {
    @FunctionalInterface
    public interface CoverBehaviourProvider {
        CoverBehavior create(CoverDefinition definition, ICoverable coverable, Direction side);
    }

    private final ResourceLocation id;
    private final CoverBehaviourProvider behaviorCreator;

    /**
     * GTCEu's constructor also takes a cover renderer; this stub has none.
     */
    public CoverDefinition(ResourceLocation id, CoverBehaviourProvider behaviorCreator) {
        this.id = id;
        this.behaviorCreator = behaviorCreator;
    }

    public ResourceLocation getId() {
        return id;
    }

    public CoverBehavior createCoverBehavior(ICoverable coverable, Direction side) {
        return behaviorCreator.create(this, coverable, side);
    }
}
