package lu.zendarix.matter_manipulator.client;

import lu.zendarix.matter_manipulator.client.gui.ManipulatorScreen;
import lu.zendarix.matter_manipulator.client.integration.ClientIntegrationDispatcher;
import lu.zendarix.matter_manipulator.client.preview.PreviewRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Holds only static client wiring, so it is never instantiated.
 */
public final class ClientMatterManipulator {

    private ClientMatterManipulator() {
    }

    /**
     * Registers the client-only event listeners: setup, key mappings, overlays and reload listeners
     * on the mod bus, and the client event handlers on the game bus.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(ClientMatterManipulator::clientSetup);
        modBus.addListener(ClientEvents::registerKeyMappings);
        modBus.addListener(PasteFollow::registerOverlay);
        modBus.addListener(ScrollEdit::registerOverlay);
        modBus.addListener(PendingSelection::registerOverlay);
        modBus.addListener(ClientMatterManipulator::registerReloadListeners);
        // Registering the class subscribes its static @SubscribeEvent handlers on the game bus,
        // not on the mod bus.
        NeoForge.EVENT_BUS.register(ClientEvents.class);
    }

    private static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // Resource reloads drop the cached world preview.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> PreviewRenderer.clearWorldPreview());
    }

    private static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the integration setup to the main thread, after the parallel setup
        // phase, rather than running it on the setup worker.
        event.enqueueWork(ClientIntegrationDispatcher::initialize);
    }

    /** Opens the manipulator control screen. */
    public static void openScreen(InteractionHand hand) {
        Minecraft.getInstance().setScreen(new ManipulatorScreen(hand));
    }
}
