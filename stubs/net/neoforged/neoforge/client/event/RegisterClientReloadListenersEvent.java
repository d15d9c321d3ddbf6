// Stand-in for NeoForge's RegisterClientReloadListenersEvent: keeps the listeners for the host's reloads.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    /**
     * Only stores the listener, where NeoForge adds it to the client resource manager.
     */
    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    public List<PreparableReloadListener> listeners() {
        return listeners;
    }
}
