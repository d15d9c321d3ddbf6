/*
 * Tests how the matter manipulator copies, moves and pastes over Flux Networks devices, driven by
 * a scripted Play session. Each test builds devices, gives them fixed settings with the device
 * helper, and runs the tool. It then checks every resulting block entity with assertDevice against
 * the same fixed surge mode, limit and owner. Network membership is compared by network name and
 * validity: a device that ends up on no network reports the values of FluxNetwork.INVALID. The
 * second test also checks which skip messages the tool prints and that a charged storage item
 * stays in the inventory.
 */
package lu.zendarix.matter_manipulator.common.integration.fluxnetworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import lu.zendarix.matter_manipulator.common.integration.Play;
import lu.zendarix.matter_manipulator.common.localization.MMKey;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.device.TileFluxDevice;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.register.RegistryBlocks;
import sonar.fluxnetworks.register.RegistryItems;

class FluxNetworksTest {
    @Test
    void copyJoinsTheNetworkWithTheSettingsAndTheOwnerAndAMoveReconnects() {
        try (Play play = new Play(true)) {
            // A second player with a random UUID, so its UUID can never equal the host player's;
            // the foreign network belongs to this player.
            ServerPlayer other = new ServerPlayer(play.host.server(), play.host.level(), new GameProfile(UUID.randomUUID(), "Other"));
            // Both networks must exist before the device helper runs, because it reads each
            // network's owner UUID and connects to it.
            FluxNetwork ours = FluxNetworkData.get().createNetwork(play.host.player(), "Ours");
            FluxNetwork foreign = FluxNetworkData.get().createNetwork(other, "Theirs");
            // The source row runs along +x: plug at 5100, point at 5101, controller at 5102, all
            // at y 100.
            BlockPos a = new BlockPos(5100, 100, 0);
            play.host.setBlock(a, RegistryBlocks.FLUX_PLUG.get().defaultBlockState());
            play.host.setBlock(a.offset(1, 0, 0), RegistryBlocks.FLUX_POINT.get().defaultBlockState());
            play.host.setBlock(a.offset(2, 0, 0), RegistryBlocks.FLUX_CONTROLLER.get().defaultBlockState());
            device(play, a, "Intake", 3, ours);
            device(play, a.offset(1, 0, 0), "Outlet", -2, foreign);
            device(play, a.offset(2, 0, 0), "Core", 0, ours);
            // As the assertions show, pasting onto copyGround (5110, 99, 0) puts the row at x 5109
            // to 5111, y 100; moveGround does the same from 5119.
            BlockPos copyGround = new BlockPos(5110, 99, 0);
            BlockPos moveGround = new BlockPos(5120, 99, 0);
            play.host.setBlock(copyGround, Blocks.STONE.defaultBlockState());
            play.host.setBlock(moveGround, Blocks.STONE.defaultBlockState());

            play.ctrl(MMKey.COPY);
            play.mark(a, a.offset(2, 0, 0));
            play.paste(copyGround);
            // Settings and owner come along; the plug joins our network, the point can't join theirs, and the
            // controller joins none.
            assertEquals(List.of("Flux device placed disconnected: you cannot access the network Theirs."),
                    play.messages().stream().filter(line -> line.startsWith("Flux")).toList());
            assertDevice(play, new BlockPos(5109, 100, 0), "Intake", 3, ours);
            // The Outlet keeps its name and priority but reports the name and validity of
            // FluxNetwork.INVALID.
            assertDevice(play, new BlockPos(5110, 100, 0), "Outlet", -2, FluxNetwork.INVALID);
            assertDevice(play, new BlockPos(5111, 100, 0), "Core", 0, FluxNetwork.INVALID);

            // Moved, the plug comes back onto its network after the tick.
            play.ctrl(MMKey.CUT);
            // The old selection is cleared so that the mark below selects the pasted copy, not the
            // original row.
            play.press(MMKey.CLEAR_SELECTION);
            play.mark(new BlockPos(5109, 100, 0), new BlockPos(5111, 100, 0));
            play.paste(moveGround);
            // Checking the old plug position for air shows the cut removed the source.
            assertTrue(play.host.block(new BlockPos(5109, 100, 0)).isAir());
            assertDevice(play, new BlockPos(5119, 100, 0), "Intake", 3, ours);
            assertDevice(play, new BlockPos(5120, 100, 0), "Outlet", -2, FluxNetwork.INVALID);
        }
    }

    @Test
    void copyOntoDevicesRewritesOwnSettingsRefusesOthersAndSpendsNoChargedStorage() {
        try (Play play = new Play(false)) {
            ServerPlayer other = new ServerPlayer(play.host.server(), play.host.level(), new GameProfile(UUID.randomUUID(), "Other"));
            FluxNetwork ours = FluxNetworkData.get().createNetwork(play.host.player(), "Ours");
            FluxNetwork foreign = FluxNetworkData.get().createNetwork(other, "Theirs");
            BlockPos a = new BlockPos(5150, 100, 0);
            // c is where the second paste lands; ground is c shifted by (1, -1, 0), which is
            // (5151, 99, 3).
            BlockPos c = new BlockPos(5150, 100, 3);
            for (BlockPos pos : new BlockPos[] {a, a.offset(1, 0, 0)}) play.host.setBlock(pos, RegistryBlocks.FLUX_PLUG.get().defaultBlockState());
            play.host.setBlock(a.offset(2, 0, 0), RegistryBlocks.BASIC_FLUX_STORAGE.get().defaultBlockState());
            device(play, a, "Intake", 3, ours);
            device(play, a.offset(1, 0, 0), "Outlet", -2, foreign);
            device(play, a.offset(2, 0, 0), "Bank", 1, ours);
            BlockPos ground = c.offset(1, -1, 0);
            play.host.setBlock(ground, Blocks.STONE.defaultBlockState());
            // The only storage item the player gets; it carries 5000 stored energy, and the test
            // later expects it back with that same amount.
            ItemStack charged = new ItemStack(RegistryItems.BASIC_FLUX_STORAGE.get());
            charged.set(FluxDataComponents.STORED_ENERGY, 5000L);
            play.host.give(charged);

            play.ctrl(MMKey.COPY);
            play.mark(a, a.offset(2, 0, 0));
            // The tool is used here, but start(ground) runs only after the plugs below are placed,
            // so the paste meets those existing devices.
            play.use(ground, Direction.UP, false);
            // Meanwhile plugs were placed where the first two land: ours, and one of theirs.
            for (BlockPos pos : new BlockPos[] {c, c.offset(1, 0, 0)}) play.host.setBlock(pos, RegistryBlocks.FLUX_PLUG.get().defaultBlockState());
            device(play, c, "Old", 0, ours);
            device(play, c.offset(1, 0, 0), "Theirs", 0, foreign);
            play.start(ground);
            // Our plug takes the copied settings; theirs is left as it was; the charged storage isn't spent.
            List<String> said = play.messages();
            // Worked count: 1 changed is our plug at c; the 2 skipped are the foreign plug and the
            // storage block the player could not pay for.
            assertEquals(List.of("Matter manipulation complete: 1 changed, 2 skipped.", "Skipped: 1 x the block is already there, but its "
                    + "configuration could not be changed in place without adding, removing or replacing what it holds; 1 x missing items.",
                    "Missing copied components: 1x block.fluxnetworks.basic_flux_storage"), said.subList(said.size() - 3, said.size()));
            assertDevice(play, c, "Intake", 3, ours);
            TileFluxDevice theirs = (TileFluxDevice) play.host.level().getBlockEntity(c.offset(1, 0, 0));
            // The foreign plug still has its own name, priority 0 and the other player as owner.
            assertEquals(List.of("Theirs", 0, other.getUUID()), List.of(theirs.getCustomName(), theirs.getRawPriority(), theirs.getOwnerUUID()));
            // Air at c + 2 shows the storage block was not placed.
            assertTrue(play.host.block(c.offset(2, 0, 0)).isAir());
            // Inventory slot 1 is checked for the charged item, still holding exactly 5000 energy.
            ItemStack kept = play.host.player().getInventory().items.get(1);
            assertEquals(List.of(RegistryItems.BASIC_FLUX_STORAGE.get(), 5000L), List.of(kept.getItem(), kept.get(FluxDataComponents.STORED_ENERGY)));
        }
    }

    /**
     * Expects the fixed values written by device (surge on, limit 1234) and the host player as
     * owner, even for copies of a device set up under the other player. Arrays.asList is used
     * instead of List.of because it accepts null entries, such as a null custom name.
     */
    private static void assertDevice(Play play, BlockPos pos, String name, int priority, FluxNetwork network) {
        TileFluxDevice device = (TileFluxDevice) play.host.level().getBlockEntity(pos);
        assertEquals(Arrays.asList(name, priority, true, 1234L, play.host.player().getUUID(), network.getNetworkName(), network.isValid()),
                Arrays.asList(device.getCustomName(), device.getRawPriority(), device.getSurgeMode(), device.getRawLimit(),
                        device.getOwnerUUID(), device.getNetwork().getNetworkName(), device.getNetwork().isValid()));
    }

    /**
     * Writes the settings tag through readCustomTag under the settings key, then sets the owner to
     * the network's owner before connecting, so the connect step sees the same owner as the
     * network.
     */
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
