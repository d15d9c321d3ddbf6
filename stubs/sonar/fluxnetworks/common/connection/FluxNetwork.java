// Stand-in for Flux Networks' FluxNetwork: only what this mod calls.
package sonar.fluxnetworks.common.connection;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.player.Player;

/** A network: id, name, owner and the other players allowed to use it. */
public class FluxNetwork {
    public static final int UNDEFINED_ID = -1;
    /** What an unknown or deleted id resolves to. */
    public static final FluxNetwork INVALID = new FluxNetwork(UNDEFINED_ID, "", null, false);

    private final int networkID;
    private final String networkName;
    @Nullable
    private final UUID ownerUUID;
    private final Set<UUID> members = new HashSet<>();
    private boolean valid;

    FluxNetwork(int networkID, String networkName, @Nullable UUID ownerUUID, boolean valid) {
        this.networkID = networkID;
        this.networkName = networkName;
        this.ownerUUID = ownerUUID;
        this.valid = valid;
    }

    public int getNetworkID() {
        return networkID;
    }

    public String getNetworkName() {
        return networkName;
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }

    public void addMember(UUID player) {
        members.add(player);
    }

    public boolean canPlayerAccess(Player player) {
        var uuid = player.getUUID();
        return valid && (uuid.equals(ownerUUID) || members.contains(uuid));
    }
}
