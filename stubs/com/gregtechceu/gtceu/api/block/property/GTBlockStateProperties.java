// Stand-in for GTCEu's GTBlockStateProperties: only what this mod calls.
package com.gregtechceu.gtceu.api.block.property;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public final class GTBlockStateProperties {
    /** The top of an all-facing machine, relative to its front (see RelativeDirection). */
    public static final DirectionProperty UPWARDS_FACING = DirectionProperty.create("upwards_facing", Direction.Plane.HORIZONTAL);

    private GTBlockStateProperties() {
    }
}
