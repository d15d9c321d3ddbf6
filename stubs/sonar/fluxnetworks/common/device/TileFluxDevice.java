// Stand-in for Flux Networks' TileFluxDevice: only what this mod calls.
package sonar.fluxnetworks.common.device;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.common.block.FluxDeviceBlock;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;

/**
 * A flux device: its settings, owner and network. A loaded device knows its network id but is
 * not connected until {@link #connect} is called.
 */
public class TileFluxDevice extends BlockEntity {
    /** readCustomTag type for the user settings. */
    public static final byte NBT_TILE_SETTINGS = 19;
    public static final long DEFAULT_LIMIT = 800_000L;

    private final FluxDeviceType deviceType;
    private String customName = "";
    private int priority;
    private boolean surgeMode;
    private long limit = DEFAULT_LIMIT;
    private boolean disableLimit;
    private boolean forcedLoading;
    private int networkID = FluxNetwork.UNDEFINED_ID;
    private FluxNetwork network = FluxNetwork.INVALID;
    @Nullable
    private UUID ownerUUID;

    public TileFluxDevice(BlockPos pos, BlockState state) {
        super(RegistryBlockEntityTypes.FLUX_DEVICE.get(), pos, state);
        // The device type is read from the block here, and a block that is not a FluxDeviceBlock
        // falls back to POINT; in Flux Networks TileFluxDevice is abstract and each device kind
        // has its own subclass.
        this.deviceType = state.getBlock() instanceof FluxDeviceBlock block ? block.getDeviceType() : FluxDeviceType.POINT;
    }

    public FluxDeviceType getDeviceType() {
        return deviceType;
    }

    public String getCustomName() {
        return customName;
    }

    public int getRawPriority() {
        return priority;
    }

    public boolean getSurgeMode() {
        return surgeMode;
    }

    public long getRawLimit() {
        return limit;
    }

    public boolean getDisableLimit() {
        return disableLimit;
    }

    public boolean isForcedLoading() {
        return forcedLoading;
    }

    public int getNetworkID() {
        return networkID;
    }

    public FluxNetwork getNetwork() {
        return network;
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(@Nullable UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
        setChanged();
    }

    /** The network's members may use a connected device; otherwise only its owner (or anyone, if unowned). */
    public boolean canPlayerAccess(Player player) {
        if (network.isValid()) return network.canPlayerAccess(player);
        return ownerUUID == null || ownerUUID.equals(player.getUUID());
    }

    /** Joins the given network, leaving the current one. */
    public void connect(FluxNetwork network) {
        this.network = network;
        this.networkID = network.getNetworkID();
        setChanged();
    }

    /** Reads the keys present in {@code tag}; for settings, absent keys keep their value. */
    public void readCustomTag(CompoundTag tag, byte type) {
        if (type != NBT_TILE_SETTINGS) return;
        if (tag.contains("custom_name")) customName = tag.getString("custom_name");
        if (tag.contains("priority")) priority = tag.getInt("priority");
        if (tag.contains("surge_mode")) surgeMode = tag.getBoolean("surge_mode");
        if (tag.contains("limit")) limit = tag.getLong("limit");
        if (tag.contains("disable_limit")) disableLimit = tag.getBoolean("disable_limit");
        if (tag.contains("forced_loading")) forcedLoading = tag.getBoolean("forced_loading");
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("custom_name", customName);
        tag.putInt("priority", priority);
        tag.putBoolean("surge_mode", surgeMode);
        tag.putLong("limit", limit);
        tag.putBoolean("disable_limit", disableLimit);
        tag.putBoolean("forced_loading", forcedLoading);
        tag.putInt("network_id", networkID);
        if (ownerUUID != null) tag.putUUID("owner_uuid", ownerUUID);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        customName = tag.getString("custom_name");
        priority = tag.getInt("priority");
        surgeMode = tag.getBoolean("surge_mode");
        limit = tag.contains("limit") ? tag.getLong("limit") : DEFAULT_LIMIT;
        disableLimit = tag.getBoolean("disable_limit");
        forcedLoading = tag.getBoolean("forced_loading");
        networkID = tag.contains("network_id") ? tag.getInt("network_id") : FluxNetwork.UNDEFINED_ID;
        ownerUUID = tag.hasUUID("owner_uuid") ? tag.getUUID("owner_uuid") : null;
        // Loading does not connect; the device only keeps the id.
        network = FluxNetwork.INVALID;
    }
}
