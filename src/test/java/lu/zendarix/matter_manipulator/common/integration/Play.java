package lu.zendarix.matter_manipulator.common.integration;

import java.util.ArrayList;
import java.util.List;

import host.Host;

import lu.zendarix.matter_manipulator.TestGame;
import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.lwjgl.glfw.GLFW;

/**
 * The player's part in the integration tests: keys, marks, pin and sneak-use with a charged MKIII manipulator,
 * then the player left as it was found.
 */
public final class Play implements AutoCloseable {
    public final Host host = TestGame.host();
    private final List<ItemStack> items = new ArrayList<>();
    private final ItemStack offhand;
    private final boolean creative;
    private final boolean sneaking;
    private final Vec3 position;
    private final float yRot;
    private final float xRot;
    private int read;

    public Play(boolean creative) {
        host.player().getInventory().items.forEach(stack -> items.add(stack.copy()));
        offhand = host.player().getOffhandItem().copy();
        this.creative = host.player().getAbilities().instabuild;
        sneaking = host.player().isShiftKeyDown();
        position = host.player().position();
        yRot = host.player().getYRot();
        xRot = host.player().getXRot();
        hold();
        host.creative(creative);
        // Past the planning throttle of whatever the player started before.
        host.ticks(20);
        read = host.messages().size();
    }

    /** Puts a new MKIII manipulator, fully charged, in the main hand. */
    public void hold() {
        ItemStack tool = new ItemStack(ModItems.MKIII.get());
        var energy = Capabilities.EnergyStorage.ITEM.getCapability(tool, null);
        while (energy.receiveEnergy(Integer.MAX_VALUE, false) > 0) {
            // Charged up to the tier's capacity, one transfer limit at a time.
        }
        host.hold(InteractionHand.MAIN_HAND, tool);
    }

    /** What the server told the player since the last call. */
    public List<String> messages() {
        List<String> all = host.messages();
        List<String> since = all.subList(read, all.size());
        read = all.size();
        return since;
    }

    /** How many of an item the player carries. */
    public int count(Item item) {
        return host.player().getInventory().items.stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /** Ctrl + a key (copy, cut, paste), as the key handler wants for those. */
    public void ctrl(MMKey key) {
        host.holdRawKey(GLFW.GLFW_KEY_LEFT_CONTROL, true);
        press(key);
        host.holdRawKey(GLFW.GLFW_KEY_LEFT_CONTROL, false);
    }

    public void press(MMKey key) {
        host.press(TestGame.key(key));
        host.tick();
    }

    /** Stands two blocks off a face of a block, looks at it and uses the tool, sneaking or not. */
    public void use(BlockPos pos, Direction face, boolean sneaking) {
        Vec3 eye = Vec3.atCenterOf(pos).add(face.getStepX() * 2.5, face.getStepY() * 2.5, face.getStepZ() * 2.5);
        host.moveTo(eye.subtract(0, host.player().getEyeHeight(), 0), 0, 0);
        host.lookAt(pos, face);
        host.sneak(sneaking);
        host.use();
        host.sneak(false);
        host.tick();
    }

    /** Marks A and B by using the tool on the tops of two blocks. */
    public void mark(BlockPos a, BlockPos b) {
        use(a, Direction.UP, false);
        use(b, Direction.UP, false);
    }

    /** Pins the following paste on the top of a block, then sneak-uses to start the build and lets it run. */
    public void paste(BlockPos on) {
        use(on, Direction.UP, false);
        start(on);
    }

    /** Sneak-uses on a block to start the build, and lets it run. */
    public void start(BlockPos on) {
        use(on, Direction.UP, true);
        host.ticks(40);
    }

    @Override
    public void close() {
        host.hold(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        for (int i = 0; i < items.size(); i++) {
            host.player().getInventory().items.set(i, items.get(i).copy());
            host.clientPlayer().getInventory().items.set(i, items.get(i).copy());
        }
        host.hold(InteractionHand.OFF_HAND, offhand);
        host.creative(creative);
        host.sneak(sneaking);
        host.moveTo(position, yRot, xRot);
        host.ticks(1);
    }
}
