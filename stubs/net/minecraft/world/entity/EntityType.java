// Stand-in for Minecraft's EntityType: an entity kind with its size, only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", 0.25F, 0.25F, 0.2125F);
    public static final EntityType<Player> PLAYER = new EntityType<>("player", 0.6F, 1.8F, 1.62F);

    private final String id;
    private final float width;
    private final float height;
    private final float eyeHeight;

    private EntityType(String id, float width, float height, float eyeHeight) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public String getDescriptionId() {
        return "entity.minecraft." + id;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    float eyeHeight() {
        return eyeHeight;
    }

    @Override
    public String toString() {
        return "EntityType{minecraft:" + id + "}";
    }
}
