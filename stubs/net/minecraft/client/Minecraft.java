// Stand-in for Minecraft's client: the singleton the host builds for its player, with the parts this mod reads.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    @Nullable
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public HitResult hitResult;
    @Nullable
    public Screen screen;
    private final Window window;
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager, blockColors);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SoundManager soundManager = new SoundManager();
    private final Thread thread;
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    /** Builds the client on the calling thread, which becomes the client and render thread. */
    public Minecraft(File gameDirectory, Window window) {
        this.gameDirectory = gameDirectory;
        this.window = window;
        this.thread = Thread.currentThread();
        RenderSystem.initRenderThread();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Closes the current screen (removed) and opens the new one at the window's GUI size. */
    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task now on the client thread; from another thread it waits for runAllTasks. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else pendingRunnables.add(task);
    }

    /** Queues the task for the next runAllTasks. */
    public void tell(Runnable task) {
        pendingRunnables.add(task);
    }

    /** Runs the queued tasks, as the client does each frame. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) task.run();
    }

    public Window getWindow() {
        return window;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }
}
