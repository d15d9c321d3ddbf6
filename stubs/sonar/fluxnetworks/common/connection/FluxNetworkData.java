// Stand-in for Flux Networks' FluxNetworkData: only what this mod calls.
package sonar.fluxnetworks.common.connection;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** The networks of the running server. */
public class FluxNetworkData {
    private static final Map<MinecraftServer, FluxNetworkData> BY_SERVER = new WeakHashMap<>();

    private final Map<Integer, FluxNetwork> networks = new HashMap<>();
    private int nextId = 1;

    public static synchronized FluxNetworkData get() {
        return BY_SERVER.computeIfAbsent(ServerLifecycleHooks.getCurrentServer(), server -> new FluxNetworkData());
    }

    /** The network with this id, or {@link FluxNetwork#INVALID} if there is none. */
    public static FluxNetwork getNetwork(int id) {
        return get().networks.getOrDefault(id, FluxNetwork.INVALID);
    }

    public FluxNetwork createNetwork(Player creator, String name) {
        var network = new FluxNetwork(nextId++, name, creator.getUUID(), true);
        networks.put(network.getNetworkID(), network);
        return network;
    }

    public void deleteNetwork(FluxNetwork network) {
        if (networks.remove(network.getNetworkID()) != null) network.invalidate();
    }
}
