// Stand-in for Flux Networks' mod class: only the registration the host needs.
package sonar.fluxnetworks;

import net.neoforged.bus.api.IEventBus;

import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;
import sonar.fluxnetworks.register.RegistryBlocks;
import sonar.fluxnetworks.register.RegistryItems;

public class FluxNetworks {
    public static final String MODID = "fluxnetworks";

    /** Hooks every Flux Networks register to the mod bus, as the mod's constructor does. */
    public static void init(IEventBus modBus) {
        RegistryBlocks.BLOCKS.register(modBus);
        RegistryItems.ITEMS.register(modBus);
        RegistryBlockEntityTypes.BLOCK_ENTITY_TYPES.register(modBus);
        FluxDataComponents.DATA_COMPONENTS.register(modBus);
    }
}
