/*
 * Registers the mod's items in a deferred item registry: four single-stack manipulator tiers and a
 * single-stack blueprint. Each item goes through item(), which also records an English display
 * name in declaration order. register attaches the registry to the mod bus. registerCapabilities
 * exposes an item energy storage for the four manipulator items, built per stack from the item's
 * tier.
 */
package lu.zendarix.matter_manipulator.common.registry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import lu.zendarix.matter_manipulator.common.energy.StackEnergyStorage;
import lu.zendarix.matter_manipulator.common.item.BlueprintItem;
import lu.zendarix.matter_manipulator.common.item.ManipulatorItem;
import lu.zendarix.matter_manipulator.common.manipulator.ManipulatorTier;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("matter_manipulator");
    /**
     * Keyed by the registered holder. LinkedHashMap keeps insertion order, so iteration follows
     * the order in which the fields below are initialised.
     */
    public static final Map<DeferredItem<Item>, String> ENGLISH_NAMES = new LinkedHashMap<>();

    public static final DeferredItem<Item> PROTOTYPE = item(
            "prototype_matter_manipulator",
            "Prototype Matter Manipulator",
            () -> new ManipulatorItem(ManipulatorTier.PROTOTYPE, new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<Item> MKI = item(
            "matter_manipulator_mki",
            "Matter Manipulator MKI",
            () -> new ManipulatorItem(ManipulatorTier.MKI, new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<Item> MKII = item(
            "matter_manipulator_mkii",
            "Matter Manipulator MKII",
            () -> new ManipulatorItem(ManipulatorTier.MKII, new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<Item> MKIII = item(
            "matter_manipulator_mkiii",
            "Matter Manipulator MKIII",
            () -> new ManipulatorItem(ManipulatorTier.MKIII, new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<Item> BLUEPRINT = item(
            "blueprint",
            "Blueprint",
            () -> new BlueprintItem(new Item.Properties().stacksTo(1))
    );

    private ModItems() {
    }

    /**
     * Registers the supplier under path and records name. Static fields initialise top to bottom,
     * and ITEMS and ENGLISH_NAMES are declared first, so both exist before the first call from the
     * item fields.
     */
    private static DeferredItem<Item> item(String path, String name, Supplier<Item> item) {
        DeferredItem<Item> registered = ITEMS.register(path, item);
        ENGLISH_NAMES.put(registered, name);
        return registered;
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /**
     * The cast to ManipulatorItem holds because the capability is registered only for the four
     * manipulator items listed below, never for BLUEPRINT. Each lookup wraps the queried stack in
     * a new StackEnergyStorage.
     */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerItem(
                Capabilities.EnergyStorage.ITEM,
                (stack, context) -> new StackEnergyStorage(stack, ((ManipulatorItem) stack.getItem()).tier()),
                PROTOTYPE.get(),
                MKI.get(),
                MKII.get(),
                MKIII.get()
        );
    }
}
