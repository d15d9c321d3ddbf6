// Stand-in for LaserIO's LaserIODataComponents: only what this mod calls.
package com.direwolf20.laserio.setup;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class LaserIODataComponents {
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "laserio");

    // A card's own inventory (filter in slot 0, overclockers in slot 1), or a filter's item list.
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> ITEMSTACK_HANDLER =
            COMPONENTS.register("itemstack_handler", () -> DataComponentType.<ItemContainerContents>builder().persistent(ItemContainerContents.CODEC).build());
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> FILTER_ALLOW =
            COMPONENTS.register("filter_allow", () -> DataComponentType.<Boolean>builder().persistent(Codec.BOOL).build());
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> FILTER_COMPARE =
            COMPONENTS.register("filter_compare", () -> DataComponentType.<Boolean>builder().persistent(Codec.BOOL).build());
    // The side of the adjacent block a card works on, as a Direction ordinal.
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Byte>> CARD_SNEAKY =
            COMPONENTS.register("card_sneaky", () -> DataComponentType.<Byte>builder().persistent(Codec.BYTE).build());
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> CARD_EXTRACT_SPEED =
            COMPONENTS.register("card_extract_speed", () -> DataComponentType.<Integer>builder().persistent(Codec.INT).build());
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Byte>> ITEM_EXTRACT_AMT =
            COMPONENTS.register("item_extract_amt", () -> DataComponentType.<Byte>builder().persistent(Codec.BYTE).build());
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FLUID_EXTRACT_AMT =
            COMPONENTS.register("fluid_extract_amt", () -> DataComponentType.<Integer>builder().persistent(Codec.INT).build());
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ENERGY_EXTRACT_AMT =
            COMPONENTS.register("energy_extract_amt", () -> DataComponentType.<Integer>builder().persistent(Codec.INT).build());
}
