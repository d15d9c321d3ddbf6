// Stand-in for ProjectRed Transmission's content: the wire items and part types.
package mrtjp.projectred.transmission;

import codechicken.multipart.api.MultipartClientRegistry;

import mrtjp.projectred.transmission.client.WirePartRenderer;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ProjectRedTransmission {
    static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("projectred_transmission");

    /** Registers the content on the mod bus, as the mod does when it loads. */
    public static void init(IEventBus modBus) {
        // Each wire type adds its item and part type when the enum is first used
        WireType.values();
        ITEMS.register(modBus);
    }

    /** Registers the wire renderer, as the mod's client setup does. */
    public static void initClient() {
        for (var type : WireType.values()) MultipartClientRegistry.register(type.getPartType(), WirePartRenderer.INSTANCE);
    }
}
