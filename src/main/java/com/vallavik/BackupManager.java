/*
 * Makes zip archives of the world folder and keeps only the newest few. One shared instance owns a
 * one-thread scheduler that calls performBackup at a fixed rate. The commands call the same method
 * from their own threads, and its lock keeps runs from overlapping. Each run saves all chunks on
 * the server thread, zips the world into a backups folder beside it, then deletes the oldest
 * archives beyond the configured limit.
 */
package com.vallavik;

import com.vallavik.config.BackupConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class BackupManager {
    /**
     * Created on the first getInstance call and shared by the scheduler, the commands and the
     * mod's lifecycle handlers.
     */
    private static BackupManager instance;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledBackup;
    /**
     * SimpleDateFormat keeps internal state; it is used only inside the synchronized
     * performBackup, so one thread formats at a time. With minute resolution, two runs in the same
     * minute get the same file name, and the second one truncates and rewrites the first archive.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_HH-mm");
    
    private BackupManager() {}
    
    public static BackupManager getInstance() {
        if (instance == null) {
            instance = new BackupManager();
        }
        return instance;
    }
    
    public void startBackupScheduler(MinecraftServer server) {
        // Shuts down an earlier scheduler so a repeated start leaves only one schedule running; a
        // backup already in progress still finishes.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
        
        scheduler = Executors.newScheduledThreadPool(1);
        
        // Read once here, so a changed interval takes effect only at the next start. The first
        // delay equals the interval: with the default 30, the first backup runs 30 minutes after
        // start, then every 30 minutes. A slow run only delays the next one, because the single
        // thread never runs two at once.
        int intervalMinutes = BackupConfig.BACKUP_INTERVAL_MINUTES.get();
        scheduledBackup = scheduler.scheduleAtFixedRate(() -> {
            // The catch matters because the executor never runs a periodic task again once it has
            // thrown.
            try {
                performBackup(server);
            } catch (Exception e) {
                VallaVik.LOGGER.error("Error during scheduled backup", e);
            }
        }, intervalMinutes, intervalMinutes, TimeUnit.MINUTES);
        
        VallaVik.LOGGER.info("Backup scheduler started with interval: {} minutes", intervalMinutes);
    }
    
    public void stopBackupScheduler() {
        if (scheduledBackup != null) {
            // false lets a backup that is already running finish instead of interrupting it.
            scheduledBackup.cancel(false);
        }
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                // Waits up to 30 seconds for a running backup to finish; after that, shutdownNow
                // interrupts the worker thread.
                if (!scheduler.awaitTermination(30, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
            }
        }
    }
    
    /**
     * Catches every exception itself, so callers never see a failure. It only shows up in the log
     * and, if enabled, in chat. Runs one backup at a time; the world save and the chat messages run
     * on the server thread.
     */
    public synchronized void performBackup(MinecraftServer server) {
        try {
            if (BackupConfig.SHOW_CHAT_NOTIFICATIONS.get()) {
                server.execute(() -> server.getPlayerList().broadcastSystemMessage(
                    Component.literal("§6[VallaVik] §eBackup started..."), false
                ));
            }
            
            // Forçar save do mundo antes do backup
            VallaVik.LOGGER.info("Saving world before backup...");
            // Saves the world first, and waits for the server thread to do it, so that the archive
            // holds current chunk data rather than older disk contents.
            server.submit(() -> server.saveAllChunks(true, true, true)).get();
            
            // Obter caminhos
            Path worldPath = server.getWorldPath(LevelResource.ROOT);
            // The backups folder sits in the world folder's parent, not inside the world;
            // getAvailableBackups builds the same path.
            Path backupDir = worldPath.getParent().resolve("backups");
            
            // Criar diretório de backup se não existir
            if (!Files.exists(backupDir)) {
                Files.createDirectories(backupDir);
            }
            
            // Criar nome do arquivo de backup
            String timestamp = dateFormat.format(new Date());
            // The name must keep the backup-*.zip shape, because cleanup and listing only find
            // files that match that pattern.
            String backupFileName = "backup-" + timestamp + ".zip";
            Path backupFile = backupDir.resolve(backupFileName);
            
            VallaVik.LOGGER.info("Creating backup: {}", backupFileName);
            
            // Criar arquivo ZIP do backup
            createZipBackup(worldPath, backupFile);
            
            // Limpar backups antigos
            cleanOldBackups(backupDir);
            
            if (BackupConfig.SHOW_CHAT_NOTIFICATIONS.get()) {
                server.execute(() -> server.getPlayerList().broadcastSystemMessage(
                    Component.literal("§6[VallaVik] §aBackup completed: " + backupFileName), false
                ));
            }
            
            VallaVik.LOGGER.info("Backup completed successfully: {}", backupFileName);
            
        } catch (Exception e) {
            VallaVik.LOGGER.error("Error during backup", e);
            if (BackupConfig.SHOW_CHAT_NOTIFICATIONS.get()) {
                server.execute(() -> server.getPlayerList().broadcastSystemMessage(
                    Component.literal("§6[VallaVik] §cBackup failed! Check logs for details."), false
                ));
            }
        }
    }
    
    /**
     * Writes each regular file under the world folder as an entry named by its path relative to
     * that folder. Backslashes become slashes, so extracting the archive gives the world's
     * contents rather than the folder itself. An IO error on any file aborts the walk through
     * UncheckedIOException; try-with-resources closes the partial zip, and performBackup's catch
     * logs the failure.
     */
    private void createZipBackup(Path sourceDir, Path zipFile) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile.toFile()))) {
            // Both filters test the whole path text, so any path containing backups or
            // session.lock anywhere, including in parent folder names, is left out.
            Files.walk(sourceDir)
                .filter(path -> !path.toString().contains("backups")) // Exclui pasta de backups
                .filter(path -> !path.toString().contains("session.lock")) // Exclui lock da sessão
                .forEach(path -> {
                    try {
                        // Directories get no entries of their own and appear only as prefixes of
                        // file names, so empty folders are not archived.
                        if (Files.isRegularFile(path)) {
                            String zipEntryName = sourceDir.relativize(path).toString();
                            ZipEntry zipEntry = new ZipEntry(zipEntryName.replace("\\", "/"));
                            zos.putNextEntry(zipEntry);
                            Files.copy(path, zos);
                            zos.closeEntry();
                        }
                    } catch (IOException e) {
                        VallaVik.LOGGER.error("Error adding file to zip: " + path, e);
                        throw new UncheckedIOException(e);
                    }
                });
        }
    }
    
    /**
     * Deletes the oldest archives by last-modified time until MAX_BACKUPS remain. Example: with a
     * limit of 2 and three matching files, toDelete is 1, so only the earliest file goes. A file
     * whose time cannot be read counts as time 0 and sorts first. Files not named backup-*.zip are
     * never counted or deleted.
     */
    private void cleanOldBackups(Path backupDir) throws IOException {
        int maxBackups = BackupConfig.MAX_BACKUPS.get();
        
        List<Path> backupFiles = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(backupDir, "backup-*.zip")) {
            for (Path entry : stream) {
                backupFiles.add(entry);
            }
        }
        
        if (backupFiles.size() > maxBackups) {
            // Ordenar por data de modificação (mais antigo primeiro)
            backupFiles.sort(Comparator.comparing(path -> {
                try {
                    return Files.getLastModifiedTime(path);
                } catch (IOException e) {
                    return FileTime.fromMillis(0);
                }
            }));
            
            // Deletar backups antigos
            int toDelete = backupFiles.size() - maxBackups;
            for (int i = 0; i < toDelete; i++) {
                Path oldBackup = backupFiles.get(i);
                VallaVik.LOGGER.info("Deleting old backup: {}", oldBackup.getFileName());
                // A failed delete throws out of the loop, and performBackup then reports the whole
                // run as failed even though the new zip was written.
                Files.delete(oldBackup);
            }
        }
    }
    
    // Método para listar backups disponíveis
    public List<String> getAvailableBackups(MinecraftServer server) {
        List<String> backups = new ArrayList<>();
        // Returns bare file names, not paths, and never null; an IO error is logged and the names
        // gathered so far are returned.
        try {
            Path worldPath = server.getWorldPath(LevelResource.ROOT);
            Path backupDir = worldPath.getParent().resolve("backups");
            
            if (Files.exists(backupDir)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(backupDir, "backup-*.zip")) {
                    for (Path entry : stream) {
                        backups.add(entry.getFileName().toString());
                    }
                }
                // Names compare character by character, so the day-first timestamp orders by day,
                // then month, then year. This differs from the modification-time order that
                // cleanup uses.
                backups.sort(Collections.reverseOrder()); // Ordem alfabética inversa
            }
        } catch (IOException e) {
            VallaVik.LOGGER.error("Error listing backups", e);
        }
        
        return backups;
    }
}
