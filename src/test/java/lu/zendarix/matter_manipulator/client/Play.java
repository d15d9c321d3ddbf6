package lu.zendarix.matter_manipulator.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Host;

import lu.zendarix.matter_manipulator.client.gui.ManipulatorScreen;
import lu.zendarix.matter_manipulator.common.state.ToolState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * What the tests of the client and blueprint jobs share: a scene put back as found, waiting for ticks and worker threads,
 * keys with Control, and reading what the player sees (HUD text, the library page's line, where a screen button lies).
 */
public final class Play {
    private Play() {
    }

    /** What a test changed about the player, undone when it closes. */
    public interface Scene extends AutoCloseable {
        @Override
        void close();
    }

    /** Closes the screen, empties both hands, stands the player up, lets go of Control and the modifiers, puts back the clipboard and the player where they were. */
    public static Scene scene(Host host) {
        Vec3 from = host.player().position();
        float yRot = host.player().getYRot();
        float xRot = host.player().getXRot();
        boolean creative = host.player().getAbilities().instabuild;
        String clipboard = host.minecraft().keyboardHandler.getClipboard();
        return () -> {
            host.minecraft().keyboardHandler.setClipboard(clipboard);
            host.creative(creative);
            if (host.screen() != null) host.minecraft().setScreen(null);
            host.holdRawKey(GLFW.GLFW_KEY_LEFT_CONTROL, false);
            host.holdKey(ClientEvents.NUDGE_MODIFIER, false);
            host.holdKey(ClientEvents.RESIZE_MODIFIER, false);
            host.sneak(false);
            host.hold(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            host.hold(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            host.moveTo(from, yRot, xRot);
        };
    }

    /** Ticks (and waits for the client's and server's worker threads) until the condition holds. */
    public static void until(Host host, BooleanSupplier done) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out; client saw " + host.clientMessages() + ", server sent " + host.messages());
            host.tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Ticks as the game does, at a pace that lets the worker threads keep up. */
    public static void idle(Host host, int ticks) {
        int[] left = {ticks};
        until(host, () -> left[0]-- <= 0);
    }

    /** A press of the key with Control held, handled on the next tick. */
    public static void ctrl(Host host, KeyMapping key) {
        host.holdRawKey(GLFW.GLFW_KEY_LEFT_CONTROL, true);
        host.press(key);
        host.tick();
        host.holdRawKey(GLFW.GLFW_KEY_LEFT_CONTROL, false);
    }

    /** Clicks the middle of the manipulator screen's button with this id, where the screen lays it out now. */
    public static void click(Host host, String id) {
        int[] box = button(host, id);
        host.click(box[0] + box[2] / 2.0, box[1] + box[3] / 2.0);
    }

    /** The text the HUD layers draw over the world now, as a frame draws them. */
    public static List<String> hud(Host host) {
        GuiGraphics graphics = new GuiGraphics(host.minecraft(), host.minecraft().renderBuffers().bufferSource());
        host.pick();
        for (var layer : host.guiLayers()) layer.layer().render(graphics, new DeltaTracker.DefaultValue(1.0F));
        return graphics.drawnText();
    }

    /** The line the manipulator screen's library page shows under its list, or null. */
    public static String libraryLine(Screen screen) {
        try {
            Field line = ManipulatorScreen.class.getDeclaredField("libraryMessage");
            line.setAccessible(true);
            return (String) line.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** x, y, width, height and enabled (1 or 0) of the manipulator screen's button with this id, as the screen lays it out now. */
    public static int[] button(Host host, String id) {
        try {
            Method layout = ManipulatorScreen.class.getDeclaredMethod("layout");
            Method stack = ManipulatorScreen.class.getDeclaredMethod("stack");
            Method buttons = ManipulatorScreen.class.getDeclaredMethod("buttons", layout.getReturnType(), ToolState.class, ItemStack.class);
            for (Method method : List.of(layout, stack, buttons)) method.setAccessible(true);
            ItemStack tool = (ItemStack) stack.invoke(host.screen());
            for (Object button : (List<?>) buttons.invoke(host.screen(), layout.invoke(host.screen()), ToolState.get(tool), tool)) {
                RecordComponent[] parts = button.getClass().getRecordComponents();
                Object[] values = new Object[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    parts[i].getAccessor().setAccessible(true);
                    values[i] = parts[i].getAccessor().invoke(button);
                }
                // The record's parts: id, x, y, width, height, ..., enabled (the eleventh).
                if (values[0].equals(id)) return new int[]{(int) values[1], (int) values[2], (int) values[3], (int) values[4], (boolean) values[10] ? 1 : 0};
            }
            throw new AssertionError("no button " + id);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
