package lu.zendarix.matter_manipulator.common.integration;

import host.Host;

import lu.zendarix.matter_manipulator.common.localization.MMKey;
import lu.zendarix.matter_manipulator.common.registry.ModItems;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** The player's moves the integration tests share, through the host's input calls. */
public final class Play {
    private Play() {
    }

    /** Puts a tool in the main hand and switches it to a mode with the mode's key. */
    public static void selectTool(Host host, ItemStack tool, MMKey mode) {
        host.hold(InteractionHand.MAIN_HAND, tool);
        host.press(key(host, mode));
        host.tick();
    }

    /** A fresh MKIII, switched to a mode. */
    public static void selectTool(Host host, MMKey mode) {
        selectTool(host, new ItemStack(ModItems.MKIII.get()), mode);
    }

    /** Uses the tool on the top of a block. */
    public static void mark(Host host, BlockPos pos) {
        host.lookAt(pos, Direction.UP);
        host.use();
        host.tick();
    }

    /** Places the following paste on top of a block with sneak-use, then lets the build run. */
    public static void startOn(Host host, BlockPos pos) {
        host.sneak(true);
        host.lookAt(pos, Direction.UP);
        host.use();
        host.sneak(false);
        host.ticks(40);
    }

    public static KeyMapping key(Host host, MMKey id) {
        return host.keyMappings().stream().filter(k -> k.getName().equals(id.getTranslationKey())).findFirst().orElseThrow();
    }
}
