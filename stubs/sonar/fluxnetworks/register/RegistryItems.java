// Stand-in for Flux Networks' RegistryItems: only the block items the devices are placed from.
package sonar.fluxnetworks.register;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class RegistryItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "fluxnetworks");

    public static final DeferredHolder<Item, BlockItem> FLUX_PLUG = blockItem("flux_plug", RegistryBlocks.FLUX_PLUG::get);
    public static final DeferredHolder<Item, BlockItem> FLUX_POINT = blockItem("flux_point", RegistryBlocks.FLUX_POINT::get);
    public static final DeferredHolder<Item, BlockItem> FLUX_CONTROLLER = blockItem("flux_controller", RegistryBlocks.FLUX_CONTROLLER::get);
    public static final DeferredHolder<Item, BlockItem> BASIC_FLUX_STORAGE = blockItem("basic_flux_storage", RegistryBlocks.BASIC_FLUX_STORAGE::get);
    public static final DeferredHolder<Item, BlockItem> HERCULEAN_FLUX_STORAGE = blockItem("herculean_flux_storage", RegistryBlocks.HERCULEAN_FLUX_STORAGE::get);
    public static final DeferredHolder<Item, BlockItem> GARGANTUAN_FLUX_STORAGE = blockItem("gargantuan_flux_storage", RegistryBlocks.GARGANTUAN_FLUX_STORAGE::get);

    /**
     * Each item here is a plain BlockItem with default properties; Flux Networks registers its own
     * device item classes.
     */
    private static DeferredHolder<Item, BlockItem> blockItem(String name, Supplier<? extends Block> block) {
        return ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
    }
}
