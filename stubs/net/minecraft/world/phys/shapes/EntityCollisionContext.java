// Stand-in for Minecraft's EntityCollisionContext: only what this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only the entity, unlike Minecraft's, which also records the entity's held item and bottom
 * height.
 */
public class EntityCollisionContext implements CollisionContext {
    protected static final CollisionContext EMPTY = new EntityCollisionContext(null);

    @Nullable
    private final Entity entity;

    protected EntityCollisionContext(@Nullable Entity entity) {
        this.entity = entity;
    }

    @Nullable
    @Override
    public Entity getEntity() {
        return entity;
    }
}
