package lu.zendarix.matter_manipulator.common.integration.fluxnetworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import lu.zendarix.matter_manipulator.common.integration.Play;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.device.TileFluxDevice;
import sonar.fluxnetworks.register.RegistryBlocks;

class FluxNetworksTest {
    @Test
    void copyJoinsTheNetworkWithTheSettingsAndTheOwnerAndAMoveReconnects() {
        try (Play play = new Play(true)) {
            ServerPlayer other = new ServerPlayer(play.host.server(), play.host.level(), new GameProfile(UUID.randomUUID(), "Other"));
            FluxNetwork ours = FluxNetworkData.get().createNetwork(play.host.player(), "Ours");
            FluxNetwork foreign = FluxNetworkData.get().createNetwork(other, "Theirs");
            BlockPos a = new BlockPos(5100, 100, 0);
            play.host.setBlock(a, RegistryBlocks.FLUX_PLUG.get().defaultBlockState());
            play.host.setBlock(a.offset(1, 0, 0), RegistryBlocks.FLUX_POINT.get().defaultBlockState());
            play.host.setBlock(a.offset(2, 0, 0), RegistryBlocks.FLUX_CONTROLLER.get().defaultBlockState());
            device(play, a, "Intake", 3, ours);
            device(play, a.offset(1, 0, 0), "Outlet", -2, foreign);
            device(play, a.offset(2, 0, 0), "Core", 0, ours);
            BlockPos copyGround = new BlockPos(5110, 99, 0);
            BlockPos moveGround = new BlockPos(5120, 99, 0);
            play.host.setBlock(copyGround, Blocks.STONE.defaultBlockState());
            play.host.setBlock(moveGround, Blocks.STONE.defaultBlockState());

            play.ctrl("copy");
            play.mark(a, a.offset(2, 0, 0));
            play.paste(copyGround);
            // Settings and owner come along; the plug joins our network, the point can't join theirs, and the
            // controller joins none.
            assertEquals(List.of("Flux device placed disconnected: you cannot access the network Theirs."),
                    play.messages().stream().filter(line -> line.startsWith("Flux")).toList());
            assertDevice(play, new BlockPos(5109, 100, 0), "Intake", 3, ours);
            assertDevice(play, new BlockPos(5110, 100, 0), "Outlet", -2, FluxNetwork.INVALID);
            assertDevice(play, new BlockPos(5111, 100, 0), "Core", 0, FluxNetwork.INVALID);

            // Moved, the plug comes back onto its network after the tick.
            play.ctrl("cut");
            play.press("clear_selection");
            play.mark(new BlockPos(5109, 100, 0), new BlockPos(5111, 100, 0));
            play.paste(moveGround);
            assertTrue(play.host.block(new BlockPos(5109, 100, 0)).isAir());
            assertDevice(play, new BlockPos(5119, 100, 0), "Intake", 3, ours);
            assertDevice(play, new BlockPos(5120, 100, 0), "Outlet", -2, FluxNetwork.INVALID);
        }
    }

    private static void assertDevice(Play play, BlockPos pos, String name, int priority, FluxNetwork network) {
        TileFluxDevice device = (TileFluxDevice) play.host.level().getBlockEntity(pos);
        assertEquals(Arrays.asList(name, priority, true, 1234L, play.host.player().getUUID(), network.getNetworkName(), network.isValid()),
                Arrays.asList(device.getCustomName(), device.getRawPriority(), device.getSurgeMode(), device.getRawLimit(),
                        device.getOwnerUUID(), device.getNetwork().getNetworkName(), device.getNetwork().isValid()));
    }

    private static void device(Play play, BlockPos pos, String name, int priority, FluxNetwork network) {
        TileFluxDevice device = (TileFluxDevice) play.host.level().getBlockEntity(pos);
        CompoundTag settings = new CompoundTag();
        settings.putString("custom_name", name);
        settings.putInt("priority", priority);
        settings.putBoolean("surge_mode", true);
        settings.putLong("limit", 1234);
        device.readCustomTag(settings, TileFluxDevice.NBT_TILE_SETTINGS);
        device.setOwnerUUID(network.getOwnerUUID());
        device.connect(network);
    }
}
