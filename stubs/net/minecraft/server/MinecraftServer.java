// Stand-in for Minecraft's dedicated server (Minecraft is not served here): one world folder, a
// save that writes its level data, and the server thread's queue of tasks.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private boolean stopped;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        try {
            Files.writeString(worldDir.resolve("level.dat"), "LastPlayed=" + System.currentTimeMillis());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An absolute path, so that the world folder has a parent. */
    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    /** Queues the task for the server thread; once the server has stopped, runs it at once. */
    public void execute(Runnable task) {
        if (!queue(task)) {
            task.run();
        }
    }

    private synchronized boolean queue(Runnable task) {
        return !stopped && tasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, this::execute);
    }

    /** The server thread: runs the queued tasks until one stops the server, then those left. */
    public void runServer() throws InterruptedException {
        while (!stopped) {
            tasks.take().run();
        }
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public synchronized void stopServer() {
        stopped = true;
    }
}
