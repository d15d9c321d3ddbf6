// Stand-in for Minecraft's EntityGetter: entity queries over an area, only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public interface EntityGetter {
    List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB area, Predicate<? super T> predicate);

    List<? extends Player> players();

    default List<Entity> getEntities(@Nullable Entity except, AABB area) {
        return getEntities(except, area, entity -> true);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB area, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(clazz), area, predicate);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB area) {
        return getEntitiesOfClass(clazz, area, entity -> true);
    }

    default List<VoxelShape> getEntityCollisions(@Nullable Entity entity, AABB area) {
        // Always empty in this stub; the game collects the shapes of nearby entities that the
        // given one can collide with.
        return List.of();
    }

    default boolean isUnobstructed(@Nullable Entity except, VoxelShape shape) {
        if (shape.isEmpty()) return true;
        List<AABB> boxes = shape.toAabbs();
        for (Entity entity : getEntities(except, shape.bounds())) {
            // The game also skips entities riding the same vehicle as except.
            if (entity.isRemoved() || !entity.blocksBuilding) continue;
            for (AABB box : boxes) {
                if (box.intersects(entity.getBoundingBox())) return false;
            }
        }
        return true;
    }

    @Nullable
    default Player getPlayerByUUID(UUID uuid) {
        for (Player player : new ArrayList<>(players())) {
            if (uuid.equals(player.getUUID())) return player;
        }
        return null;
    }
}
