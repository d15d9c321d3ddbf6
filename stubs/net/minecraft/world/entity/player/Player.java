// Stand-in for Minecraft's Player: inventory, abilities, profile, sneaking, and the messages sent to the player (kept so a run can read them).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    public static final float STANDING_EYE_HEIGHT = 1.62F;
    public static final float CROUCHING_EYE_HEIGHT = 1.27F;
    public static final double DEFAULT_BLOCK_INTERACTION_RANGE = 4.5;

    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    private final List<ReceivedMessage> receivedMessages = new ArrayList<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    /**
     * Creative here follows the instabuild ability, not a game mode as in Minecraft.
     */
    public boolean isCreative() {
        return abilities.instabuild;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    /** 4.5 blocks, half a block more in creative. */
    public double blockInteractionRange() {
        return DEFAULT_BLOCK_INTERACTION_RANGE + (abilities.instabuild ? 0.5 : 0.0);
    }

    public double entityInteractionRange() {
        return 3.0 + (abilities.instabuild ? 2.0 : 0.0);
    }

    @Override
    public float getEyeHeight() {
        return isCrouching() ? CROUCHING_EYE_HEIGHT : STANDING_EYE_HEIGHT;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Only the slot is set: no equip callback or equip sound runs, unlike in Minecraft.
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    /** Throws the stack out at eye height as an item entity. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        // No throw velocity is given and no thrower is recorded, so includeThrowerName has no
        // effect. In Minecraft the item flies forward and can carry its thrower.
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        return level().addFreshEntity(entity) ? entity : null;
    }

    // ── Messages ──

    public void displayClientMessage(Component message, boolean overlay) {
        receivedMessages.add(new ReceivedMessage(message, overlay));
    }

    @Override
    public void sendSystemMessage(Component message) {
        receivedMessages.add(new ReceivedMessage(message, false));
    }

    /** Every message sent to this player so far, oldest first: chat, system and action-bar text. */
    public List<ReceivedMessage> getReceivedMessages() {
        return List.copyOf(receivedMessages);
    }

    public void clearReceivedMessages() {
        receivedMessages.clear();
    }

    /** One message sent to the player; {@code overlay} is true for action-bar text. */
    public record ReceivedMessage(Component message, boolean overlay) {
        public String text() {
            return message.getString();
        }
    }
}
