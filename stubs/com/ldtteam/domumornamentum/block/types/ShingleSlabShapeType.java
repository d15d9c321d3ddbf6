// Stand-in for Domum Ornamentum's ShingleSlabShapeType: only what this mod calls.
package com.ldtteam.domumornamentum.block.types;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** How a shingle slab slopes towards its neighbours. */
public enum ShingleSlabShapeType implements StringRepresentable {
    TOP,
    ONE_WAY,
    TWO_WAY,
    THREE_WAY,
    FOUR_WAY,
    CURVED;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
