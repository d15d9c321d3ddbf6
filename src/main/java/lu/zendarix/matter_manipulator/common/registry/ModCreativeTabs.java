/*
 * Declares a deferred creative-tab registry in the matter_manipulator namespace with one tab that
 * lists the four manipulator tiers and the blueprint, using the MKI manipulator as its icon.
 * register must be called with the mod event bus for the tab to be created.
 */
package lu.zendarix.matter_manipulator.common.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "matter_manipulator");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.matter_manipulator"))
            .icon(() -> new ItemStack(ModItems.MKI.get()))
            .displayItems((parameters, output) -> {
                // The displayItems lambda runs only when the tab's contents are built, not at
                // class load. Items appear in the tab in the order they are accepted here.
                output.accept(ModItems.PROTOTYPE.get());
                output.accept(ModItems.MKI.get());
                output.accept(ModItems.MKII.get());
                output.accept(ModItems.MKIII.get());
                output.accept(ModItems.BLUEPRINT.get());
            })
            .build());

    private ModCreativeTabs() {
    }

    public static void register(IEventBus modBus) {
        TABS.register(modBus);
    }
}
