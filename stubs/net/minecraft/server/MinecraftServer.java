// Stand-in for Minecraft's MinecraftServer: one overworld, a player list, a tick count the host advances, tasks run on the server thread, and a real world folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private Thread serverThread;
    private int tickCount;
    private boolean running = true;

    /** A server whose world lives in {@code worldFolder}, with the overworld loaded; the constructing thread is the server thread. */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: queued tasks run, the tick count advances and every level ticks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        runAllTasks();
        tickCount++;
        for (ServerLevel level : getAllLevels()) {
            level.tick(hasTimeLeft);
        }
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public Path getServerDirectory() {
        return worldFolder.getParent() == null ? worldFolder : worldFolder.getParent();
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    // ── Server thread ──

    public Thread getRunningThread() {
        return serverThread;
    }

    /** Makes the current thread the server thread, for a host that runs the server somewhere else than where it built it. */
    public void setRunningThread(Thread thread) {
        this.serverThread = thread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues the task for the next tick; {@link #executeIfPossible} runs it at once on the server thread. */
    public void execute(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    public void executeIfPossible(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            execute(task);
        }
    }

    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (pendingTasks) {
                task = pendingTasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean waitForShutdown) {
        running = false;
    }

    public boolean isDedicatedServer() {
        return false;
    }

    public boolean isSingleplayer() {
        return true;
    }
}
