package lu.zendarix.matter_manipulator.common.build;

import java.util.List;

import host.Host;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.client.ClientEvents;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.lwjgl.glfw.GLFW;

/** The player's moves the building tests share; {@link #close} leaves the player as it was found. */
final class Play implements AutoCloseable {
    final Host host = TestGame.host();
    private final Vec3 position = host.player().position();
    private final float yRot = host.player().getYRot(), xRot = host.player().getXRot();
    private final List<ItemStack> items = host.player().getInventory().items.stream().map(ItemStack::copy).toList();
    private int seen;

    Play() {
        host.ticks(20); // past the planning throttle of any earlier action
        seen = host.messages().size();
    }

    /** Holds a manipulator charged with {@code energy} FE. */
    ItemStack hold(Item tier, int energy) {
        ItemStack tool = new ItemStack(tier);
        var storage = Capabilities.EnergyStorage.ITEM.getCapability(tool, null);
        while (storage.getEnergyStored() < energy && storage.receiveEnergy(energy - storage.getEnergyStored(), false) > 0) ;
        host.hold(InteractionHand.MAIN_HAND, tool);
        return tool;
    }

    ItemStack tool() {
        return host.player().getMainHandItem();
    }

    ToolState state() {
        return ToolState.get(tool());
    }

    int energy() {
        return Capabilities.EnergyStorage.ITEM.getCapability(tool(), null).getEnergyStored();
    }

    /** Stands above a block and uses the tool on its top face. */
    void mark(BlockPos pos) {
        host.moveTo(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), 0, 0);
        host.lookAt(pos, Direction.UP);
        host.use();
        host.tick();
    }

    /** Presses a key mapping; the client sends its action on the next tick. */
    void press(MMKey id) {
        host.press(TestGame.key(id));
        host.tick();
    }

    /** Past the planning throttle of the last action, sneak-use starts the build; then {@code ticks} ticks carry it out. */
    void start(int ticks) {
        host.ticks(20);
        host.sneak(true);
        host.use();
        host.sneak(false);
        host.ticks(ticks);
    }

    /** The messages sent since the last call. */
    List<String> messages() {
        List<String> all = host.messages();
        List<String> recent = all.subList(seen, all.size());
        seen = all.size();
        return List.copyOf(recent);
    }

    int count(Item item) {
        return host.player().getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    @Override
    public void close() {
        if (host.screen() != null) host.minecraft().setScreen(null);
        host.sneak(false);
        host.holdRawKey(GLFW.GLFW_KEY_LEFT_CONTROL, false);
        host.holdRawKey(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        host.holdKey(ClientEvents.NUDGE_MODIFIER, false);
        host.creative(false);
        host.hold(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        for (int slot = 0; slot < items.size(); slot++) {
            host.player().getInventory().setItem(slot, items.get(slot).copy());
            host.clientPlayer().getInventory().setItem(slot, items.get(slot).copy());
        }
        host.moveTo(position, yRot, xRot);
    }
}
