/*
 * Connects Flux Networks devices to the block integration API: capture records a device's
 * settings, its network if that network is valid, and its forced-loading flag into a tag, and
 * apply writes that tag back in a way that depends on the context purpose. A move only checks that
 * the block entity already matches the snapshot, then restores forced loading and the network link
 * after the tick. Reconfiguring copies the settings if the player has access. Other purposes set
 * the owner, copy the settings, join the saved network and clear connector sides. portable removes
 * the network and forced-loading keys, and canReconfigure only allows changes that keep the same
 * network.
 */
package lu.zendarix.matter_manipulator.common.integration.fluxnetworks;

import java.util.Objects;

import lu.zendarix.matter_manipulator.api.BlockIntegration;
import lu.zendarix.matter_manipulator.api.IntegrationContext;
import lu.zendarix.matter_manipulator.api.IntegrationRegistrar;
import lu.zendarix.matter_manipulator.api.ItemRequirement;
import lu.zendarix.matter_manipulator.api.PlacementRequirements;
import lu.zendarix.matter_manipulator.common.localization.MMMessage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.common.block.FluxConnectorBlock;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.device.TileFluxDevice;
import sonar.fluxnetworks.register.RegistryBlocks;

public final class FluxNetworksIntegration {
  public static final ResourceLocation DEVICE_ID = ResourceLocation.fromNamespaceAndPath("fluxnetworks", "device");

  public static final String NETWORK_ID = "network_id";

  public static final String CUSTOM_NAME = "custom_name";
  public static final String PRIORITY = "priority";
  public static final String SURGE_MODE = "surge_mode";
  public static final String LIMIT = "limit";
  public static final String DISABLE_LIMIT = "disable_limit";
  public static final String FORCED_LOADING = "forced_loading";
  public static final String ENERGY = "energy";
  /**
   * Passed as the second argument of every readCustomTag call here.
   */
  public static final byte NBT_TILE_SETTINGS = 19;

  /**
   * These are the keys that settings() copies and sameSettings compares. NETWORK_ID,
   * FORCED_LOADING and ENERGY are not in the list, so a settings read never changes the network or
   * forced loading.
   */
  private static final String[] SETTINGS = {CUSTOM_NAME, PRIORITY, SURGE_MODE, LIMIT, DISABLE_LIMIT};

  private FluxNetworksIntegration() {
  }

  public static void register(IntegrationRegistrar registrar) {
    // One DeviceIntegration instance serves all six device blocks under DEVICE_ID.
    registrar.block(
        DEVICE_ID,
        new DeviceIntegration(),
        RegistryBlocks.FLUX_PLUG.get(),
        RegistryBlocks.FLUX_POINT.get(),
        RegistryBlocks.FLUX_CONTROLLER.get(),
        RegistryBlocks.BASIC_FLUX_STORAGE.get(),
        RegistryBlocks.HERCULEAN_FLUX_STORAGE.get(),
        RegistryBlocks.GARGANTUAN_FLUX_STORAGE.get());
  }

  private static final class DeviceIntegration implements BlockIntegration {
    @Override
    public boolean transformsBlockEntity(BlockState state) {
      return false;
    }

    @Override
    public CompoundTag capture(IntegrationContext.Capture context) {
      // If the block entity is not a TileFluxDevice, the tag stays empty.
      CompoundTag tag = new CompoundTag();
      if (context.blockEntity() instanceof TileFluxDevice device) {
        tag.putString(CUSTOM_NAME, device.getCustomName());
        tag.putInt(PRIORITY, device.getRawPriority());
        tag.putBoolean(SURGE_MODE, device.getSurgeMode());
        tag.putLong(LIMIT, device.getRawLimit());
        tag.putBoolean(DISABLE_LIMIT, device.getDisableLimit());
        // The network ID is stored only while its network is valid, so a device on a removed
        // network gives a tag with no NETWORK_ID.
        if (FluxNetworkData.getNetwork(device.getNetworkID()).isValid()) {
          tag.putInt(NETWORK_ID, device.getNetworkID());
        }
        // The key is written only when true, and payload.getBoolean reads an absent key as false.
        if (device.isForcedLoading()) {
          tag.putBoolean(FORCED_LOADING, true);
        }
      }
      return tag;
    }

    @Override
    public ApplyResult apply(IntegrationContext.Apply context, CompoundTag payload) {
      if (!(context.blockEntity() instanceof TileFluxDevice device)) {
        return ApplyResult.REJECTED_UNCHANGED;
      }

      ServerPlayer player = context.player();
      return switch (context.purpose()) {
        case MOVE_TRANSFER -> {
          // This captures the block entity at the target position again and compares it with the
          // payload. For example, a restored priority of 5 against a payload priority of 3 rejects
          // the move.
          CompoundTag restored = capture(new IntegrationContext.Capture(
              context.level(),
              context.pos(),
              context.state()));
          if (!sameSettings(restored, payload) || !sameNetwork(restored, payload)) {
            yield ApplyResult.REJECTED_UNCHANGED;
          }
          boolean forcedLoading = payload.getBoolean(FORCED_LOADING);
          // Forced loading and reconnection wait until after the tick, and afterMove returns early
          // if the device has been removed by then.
          context.afterTick(() -> afterMove(device, forcedLoading));
          yield ApplyResult.APPLIED;
        }
        case RECONFIGURE -> {
          if (!device.canPlayerAccess(player)) {
            yield ApplyResult.REJECTED_UNCHANGED;
          }
          // Only the SETTINGS keys are applied, so the network stays as it is.
          device.readCustomTag(settings(payload), NBT_TILE_SETTINGS);
          yield ApplyResult.APPLIED;
        }
        default -> {
          // The owner is set before the network is joined, and connect checks the player's access
          // to the network.
          device.setOwnerUUID(player.getUUID());
          device.readCustomTag(settings(payload), NBT_TILE_SETTINGS);
          // Controllers never join a saved network.
          if (!device.getDeviceType().isController() && payload.contains(NETWORK_ID)) {
            connect(device, FluxNetworkData.getNetwork(payload.getInt(NETWORK_ID)), player);
          }
          clearSideConnections(context.level(), context.pos());
          yield ApplyResult.APPLIED;
        }
      };
    }

    @Override
    public CompoundTag portable(IntegrationContext.Placement context, CompoundTag payload) {
      // The caller's payload is changed in place and the same tag is returned.
      payload.remove(NETWORK_ID);
      payload.remove(FORCED_LOADING);
      return payload;
    }

    @Override
    public boolean canReconfigure(IntegrationContext.Placement context, CompoundTag existing, CompoundTag desired) {
      return sameNetwork(existing, desired);
    }

    @Override
    public PlacementRequirements placementRequirements(IntegrationContext.Placement context, CompoundTag payload) {
      Item item = context.target().getBlock().asItem();
      // A block with no item form falls back to the default requirements.
      if (item == Items.AIR) {
        return PlacementRequirements.defaults();
      }
      // Variants of the exact item are accepted only if they hold no stored energy.
      return PlacementRequirements.replaceWith(ItemRequirement.exact(new ItemStack(item))
          .withVariants(stack -> !storesEnergy(stack)));
    }

    @Override
    public boolean dropCarriesContents(IntegrationContext.Removal context, ItemStack drop) {
      return storesEnergy(drop);
    }
  }

  public static boolean storesEnergy(ItemStack stack) {
    Long energy = stack.get(FluxDataComponents.STORED_ENERGY);
    // Returns false when the component is missing or when its value is zero or less.
    return energy != null && energy > 0L;
  }

  private static void connect(TileFluxDevice device, FluxNetwork network, ServerPlayer player) {
    // The checks run in this order: a missing or invalid network is reported before an access
    // denial. Both messages go to the action bar and leave the device unconnected.
    if (!network.isValid()) {
      player.displayClientMessage(MMMessage.FLUX_NETWORK_GONE.text(), true);
      return;
    }
    if (!network.canPlayerAccess(player)) {
      player.displayClientMessage(MMMessage.FLUX_NETWORK_DENIED.text(network.getNetworkName()), true);
      return;
    }
    device.connect(network);
  }

  private static void clearSideConnections(ServerLevel level, BlockPos pos) {
    BlockState state = level.getBlockState(pos);
    if (!(state.getBlock() instanceof FluxConnectorBlock)) {
      return;
    }
    BlockState cleared = state;
    // Every connected-side property is set to false, whatever its current value.
    for (var side : FluxConnectorBlock.SIDES_CONNECTED) {
      cleared = cleared.setValue(side, false);
    }
    // Block states are interned, so a different reference means some side changed. UPDATE_ALL updates
    // neighbours and notifies clients.
    if (cleared != state) {
      level.setBlock(pos, cleared, Block.UPDATE_ALL);
    }
  }

  private static void afterMove(TileFluxDevice device, boolean forcedLoading) {
    if (device.isRemoved()) {
      return;
    }
    // Only the forced-loading key is passed, so none of the other settings are read again.
    if (forcedLoading) {
      CompoundTag tag = new CompoundTag();
      tag.putBoolean(FORCED_LOADING, true);
      device.readCustomTag(tag, NBT_TILE_SETTINGS);
    }
    // Reconnection uses the network ID the device already holds and happens only if its current
    // network is invalid.
    if (!device.getNetwork().isValid()) {
      device.connect(FluxNetworkData.getNetwork(device.getNetworkID()));
    }
  }

  private static CompoundTag settings(CompoundTag payload) {
    CompoundTag tag = new CompoundTag();
    for (String key : SETTINGS) {
      var value = payload.get(key);
      if (value != null) {
        // Each value is copied, so the device never shares a tag object with the payload.
        tag.put(key, value.copy());
      }
    }
    return tag;
  }

  private static boolean sameSettings(CompoundTag a, CompoundTag b) {
    for (String key : SETTINGS) {
      // A key missing from both tags counts as equal, because Objects.equals(null, null) is true.
      if (!Objects.equals(a.get(key), b.get(key))) {
        return false;
      }
    }
    return true;
  }

  private static boolean sameNetwork(CompoundTag a, CompoundTag b) {
    // Two tags without NETWORK_ID match, so a snapshot taken from a device on an invalid network
    // matches a tag that never had a network.
    return Objects.equals(a.get(NETWORK_ID), b.get(NETWORK_ID));
  }
}
