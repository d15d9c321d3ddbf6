// Stand-in for GTCEu's RotationState: which front facings a machine block allows, only what this mod calls.
package com.gregtechceu.gtceu.api.machine;

import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public enum RotationState implements Predicate<Direction> {
    ALL(direction -> true, Direction.NORTH, BlockStateProperties.FACING),
    NONE(direction -> false, Direction.NORTH, DirectionProperty.create("facing", Direction.NORTH)),
    Y_AXIS(direction -> direction.getAxis() == Direction.Axis.Y, Direction.UP, DirectionProperty.create("facing", Direction.Plane.VERTICAL)),
    NON_Y_AXIS(direction -> direction.getAxis() != Direction.Axis.Y, Direction.NORTH, BlockStateProperties.HORIZONTAL_FACING);

    public final Predicate<Direction> predicate;
    public final Direction defaultDirection;
    public final DirectionProperty property;

    RotationState(Predicate<Direction> predicate, Direction defaultDirection, DirectionProperty property) {
        this.predicate = predicate;
        this.defaultDirection = defaultDirection;
        this.property = property;
    }

    @Override
    public boolean test(Direction direction) {
        return predicate.test(direction);
    }
}
