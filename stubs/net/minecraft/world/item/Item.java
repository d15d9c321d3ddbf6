// Stand-in for Minecraft's Item: an item type with its default components, only what this mod and its stand-ins call.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    /** Filled by each BlockItem as it is made. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final DataComponentMap components;
    private @Nullable String descriptionId;

    public Item(Properties properties) {
        this.components = properties.buildComponents();
    }

    /** The item that places the block; the air item when there is none. */
    public static Item byBlock(Block block) {
        Item air = Items.AIR; // loads Items, which makes the block items
        return BY_BLOCK.getOrDefault(block, air);
    }

    public DataComponentMap components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    /**
     * Always false here; the game's Item shows the bar whenever the stack is damaged.
     */
    public boolean isBarVisible(ItemStack stack) {
        return false;
    }

    /**
     * Fixed at the full width here; the game scales it down from 13 as damage rises.
     */
    public int getBarWidth(ItemStack stack) {
        return 13;
    }

    /**
     * Always green here; the game shifts the colour with the durability left.
     */
    public int getBarColor(ItemStack stack) {
        return 0x00FF00;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        return Optional.empty();
    }

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) descriptionId = Util.makeDescriptionId("item", BuiltInRegistries.ITEM.getKey(this));
        return descriptionId;
    }

    public String getDescriptionId() {
        return getOrCreateDescriptionId();
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this).getRegisteredName();
    }

    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, 64)
                .set(DataComponents.LORE, ItemLore.EMPTY)
                .set(DataComponents.REPAIR_COST, 0)
                .set(DataComponents.RARITY, Rarity.COMMON);

        public Properties stacksTo(int maxStackSize) {
            return component(DataComponents.MAX_STACK_SIZE, maxStackSize);
        }

        public Properties rarity(Rarity rarity) {
            return component(DataComponents.RARITY, rarity);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        DataComponentMap buildComponents() {
            return components.build();
        }
    }

    /** What a tooltip may read: the registries and the tick rate. */
    public interface TooltipContext {
        TooltipContext EMPTY = of((HolderLookup.Provider) null);

        @Nullable HolderLookup.Provider registries();

        float tickRate();

        static TooltipContext of(@Nullable HolderLookup.Provider registries) {
            return new TooltipContext() {
                @Override
                public @Nullable HolderLookup.Provider registries() {
                    return registries;
                }

                @Override
                public float tickRate() {
                    // Fixed at 20 here, while the game's context built from a level reports that
                    // level's tick rate.
                    return 20.0F;
                }
            };
        }

        static TooltipContext of(@Nullable Level level) {
            return level == null ? EMPTY : of(level.registryAccess());
        }
    }
}
