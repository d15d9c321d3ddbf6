// Stand-in for Applied Energistics 2's AEComponents: the item data components the stand-ins store.
package appeng.api.ids;

import java.util.function.UnaryOperator;

import appeng.api.config.FuzzyMode;
import appeng.block.crafting.PushDirection;
import appeng.core.AppEng;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.ItemContainerContents;

public final class AEComponents {
    /** Memory-card settings: a pattern provider's patterns, slot by slot. */
    public static final DataComponentType<ItemContainerContents> EXPORTED_PATTERNS =
            register("exported_patterns", builder -> builder.persistent(ItemContainerContents.CODEC));
    /** Memory-card settings: a pattern provider's push direction. */
    public static final DataComponentType<PushDirection> EXPORTED_PUSH_DIRECTION =
            register("exported_push_direction", builder -> builder.persistent(PushDirection.CODEC));
    /** A storage cell's filter slots (item templates). */
    public static final DataComponentType<ItemContainerContents> CELL_CONFIG =
            register("cell_config", builder -> builder.persistent(ItemContainerContents.CODEC));
    /** The upgrade slots of an item. */
    public static final DataComponentType<ItemContainerContents> UPGRADES =
            register("upgrades", builder -> builder.persistent(ItemContainerContents.CODEC));
    public static final DataComponentType<FuzzyMode> FUZZY_MODE =
            register("fuzzy_mode", builder -> builder.persistent(Codec.STRING.xmap(FuzzyMode::valueOf, FuzzyMode::name)));
    /** The block a facade item shows. */
    public static final DataComponentType<ResourceLocation> FACADE_BLOCK =
            register("facade_block", builder -> builder.persistent(ResourceLocation.CODEC));

    private AEComponents() {
    }

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> customizer) {
        var type = customizer.apply(DataComponentType.builder()).build();
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, AppEng.makeId(name), type);
    }
}
