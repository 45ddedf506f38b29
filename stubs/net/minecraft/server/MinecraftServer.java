// Stand-in for Minecraft's dedicated server (Minecraft is not served here): one world folder, and a
// save that writes its level data.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList();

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
}
