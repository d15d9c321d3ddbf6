// Stand-in for GTCEu's MachineControllerCover: a cover whose saved mode may name a side ("COVER_NORTH"), only what the stand-in content needs.
package com.gregtechceu.gtceu.common.cover;

import com.gregtechceu.gtceu.api.capability.ICoverable;
import com.gregtechceu.gtceu.api.cover.CoverBehavior;
import com.gregtechceu.gtceu.api.cover.CoverDefinition;

import net.minecraft.core.Direction;
import net.minecraft.nbt.StringTag;

public class MachineControllerCover extends CoverBehavior {
    /** "MACHINE" controls the machine; "COVER_<SIDE>" the cover on that side. */
    private String controllerMode = "MACHINE";

    public MachineControllerCover(CoverDefinition definition, ICoverable coverHolder, Direction attachedSide) {
        super(definition, coverHolder, attachedSide);
        syncStorage.persist("controllerMode", registries -> StringTag.valueOf(controllerMode), (tag, registries) -> controllerMode = tag.getAsString());
    }

    public String getControllerMode() {
        return controllerMode;
    }

    public void setControllerMode(String controllerMode) {
        this.controllerMode = controllerMode;
        onChanged();
    }
}
