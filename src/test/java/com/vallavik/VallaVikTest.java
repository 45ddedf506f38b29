/*
 * Drives the mod end to end against the stub server. Each test builds a server folder with a small
 * world in a temporary directory and sends System.out and System.err into one buffer. It then
 * loads the mod through load, runs commands through execute, and polls the buffer with await until
 * the expected text appears. load must run before execute, because it creates the server and fills
 * the dispatcher. NeoForge.EVENT_BUS and BackupConfig's values are static, so every test in the
 * JVM shares them, while the dispatcher, the buffer and the folder are made anew for each test.
 */
package com.vallavik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.vallavik.config.BackupConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the mod as the stand-in server does, on a server folder in a temporary directory, and
 * reads what the console shows: chat, command replies and the log.
 */
class VallaVikTest {
    /**
     * JUnit makes a new empty folder for each test; it serves as the server folder, so config,
     * world and backups all resolve under it.
     */
    @TempDir
    Path dir;
    Path world;
    Path backups;
    MinecraftServer server;
    final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The real streams are kept when the instance is built, before setUp replaces them, so
     * tearDown can put them back.
     */
    final PrintStream stdout = System.out;
    final PrintStream stderr = System.err;

    @BeforeEach
    void setUp() throws IOException {
        world = dir.resolve("world");
        backups = dir.resolve("backups");
        // The world holds one region file containing "chunks" and a session.lock; the zip test
        // checks that the first is kept with its content and the second is left out.
        Files.createDirectories(world.resolve("region"));
        Files.writeString(world.resolve("region/r.0.0.mca"), "chunks");
        Files.writeString(world.resolve("session.lock"), "lock");
        // Autoflush is on and both streams share this one, so replies, chat and log lines land in
        // out in the order printed and await sees them at once.
        PrintStream console = new PrintStream(out, true, UTF_8);
        System.setOut(console);
        System.setErr(console);
    }

    @AfterEach
    void tearDown() {
        System.setOut(stdout);
        System.setErr(stderr);
        // Echoes everything captured to the real stdout, so the test run still shows it after the
        // streams are restored.
        stdout.print(out.toString(UTF_8));
    }

    /** Writes these [backup_settings] lines, if any, and loads the mod with them. */
    private void load(String settings) throws IOException {
        // With null no file is written, so registering the config creates one with defaults; the
        // first test reads maxBackups = 2 back from it.
        if (settings != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/vallavik-common.toml"), "[backup_settings]\n" + settings);
        }
        IEventBus modBus = BusBuilder.builder().build();
        new VallaVik(modBus, new ModContainer(VallaVik.MODID, dir));
        modBus.post(new FMLCommonSetupEvent());
        server = new MinecraftServer(world);
        // The server thread runs the tasks queued through server.execute; it must be running
        // before commands whose work waits on it.
        new Thread(() -> assertDoesNotThrow(server::runServer)).start();
        // Fills this test's fresh dispatcher, which execute then uses.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    private int execute(String command) {
        // Permission level 2; the first test shows that level 1 is refused for both commands.
        return dispatcher.execute(command, new CommandSourceStack(server, 2));
    }

    /** What the console showed so far, colour codes removed. */
    private String console() {
        // Drops each § together with the character after it, so "§aBackup" reads "Backup".
        return out.toString(UTF_8).replaceAll("§.", "");
    }

    /** Waits up to 30 s for the pattern to show on the console. */
    private String await(String pattern) throws InterruptedException {
        // 300 tries 100 ms apart make the 30 s, and (?s) lets the pattern span lines. On timeout
        // the console is still returned, so the caller's assertion is what fails.
        for (int i = 0; i < 300 && !console().matches("(?s).*" + pattern + ".*"); i++) {
            Thread.sleep(100);
        }
        return console();
    }

    private Set<String> backupNames() throws IOException {
        // Needs the backups folder to exist; callers reach this only after a backup has made it or
        // the test has created it.
        try (var files = Files.list(backups)) {
            return files.map(path -> path.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    @Test
    void loadsWithDefaultConfigAndCommandsForLevelTwo() throws Exception {
        load(null);
        CommandSourceStack player = new CommandSourceStack(server, 1);
        // The stub dispatcher throws IllegalArgumentException for a refused source, just as it
        // does for an unknown word.
        assertThrows(IllegalArgumentException.class, () -> dispatcher.execute("forcebackup", player));
        assertThrows(IllegalArgumentException.class, () -> dispatcher.execute("listbackups", player));
        assertEquals(1, execute("listbackups"));
        assertEquals(1, execute("forcebackup"));
        // The init line printed during load is still in the buffer, since nothing has reset it.
        assertTrue(await("Backup completed successfully").contains("VallaVik mod initialized!"));
        assertTrue(Files.readString(dir.resolve("config/vallavik-common.toml")).contains("maxBackups = 2"));
    }

    @Test
    void readsConfigAndCorrectsOutOfRangeValues() throws Exception {
        load("backupIntervalMinutes = 5000\nshowChatNotifications = false\nmaxBackups = 1\n");
        // maxBackups = 1 is kept as written, while 5000 is out of range, so it is set back to 30
        // and saved to the file.
        assertEquals(1, BackupConfig.MAX_BACKUPS.get());
        assertEquals(30, BackupConfig.BACKUP_INTERVAL_MINUTES.get());
        assertTrue(Files.readString(dir.resolve("config/vallavik-common.toml")).contains("backupIntervalMinutes = 30"));
        execute("forcebackup");
        String console = await("Backup completed successfully");
        // With showChatNotifications false, the chat lines are missing while the success line
        // still shows.
        assertFalse(console.contains("Backup started"));
        assertFalse(console.contains("Backup completed:"));
    }

    @Test
    void forceBackupZipsWorldWithoutSessionLock() throws Exception {
        load(null);
        // While the server thread is busy, nothing is saved or told; two backups run one at a time.
        Semaphore busy = new Semaphore(0);
        // Blocks the server thread on the semaphore until release, holding back every task queued
        // after it.
        server.execute(busy::acquireUninterruptibly);
        execute("forcebackup");
        execute("forcebackup");
        // This second gives anything not waiting on the server thread time to show; only the
        // stub's saveAllChunks writes level.dat.
        Thread.sleep(1000);
        assertFalse(Files.exists(world.resolve("level.dat")) || console().contains("Backup started"));
        busy.release();
        // Needs two completion lines, one for each forcebackup.
        String console = await("Backup completed: .*Backup completed: ");
        // The first backup reports success before the last save starts, so the second did not run
        // alongside it.
        assertTrue(console.indexOf("completed successfully") < console.lastIndexOf("Saving world"));
        String name = backupNames().iterator().next();
        assertTrue(name.matches("backup-\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d\\.zip"), name);
        assertTrue(console.contains("[VallaVik] Forcing backup..."));
        assertTrue(console.contains("[VallaVik] Backup started..."));
        assertTrue(console.contains("[VallaVik] Backup completed: " + name));
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(backups.resolve(name)))) {
            // Entry names are relative to the world folder, and each entry's bytes are read as
            // text.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), UTF_8));
            }
        }
        // level.dat is present because the save ran before zipping; session.lock is left out.
        assertEquals(Set.of("level.dat", "region/r.0.0.mca"), entries.keySet());
        assertEquals("chunks", entries.get("region/r.0.0.mca"));
    }

    @Test
    void keepsTheNewestBackupsByTime() throws Exception {
        load(null);
        Files.createDirectories(backups);
        // The names sort against their times, so keeping by name would keep the wrong ones.
        for (int i = 0; i < 3; i++) {
            Path old = Files.writeString(backups.resolve("backup-0" + i + ".zip"), "");
            // Times fall as i rises: backup-00 at 10,000,000 ms is the newest and backup-02 at
            // 8,000,000 ms the oldest, though backup-02 sorts last by name. With the default of
            // two kept, the new backup and backup-00 remain.
            Files.setLastModifiedTime(old, FileTime.fromMillis(1_000_000L * (10 - i)));
        }
        execute("forcebackup");
        String console = await("Backup completed: ");
        // The greedy (?s).* reaches the last completion line and keeps the name after it.
        String name = console.replaceAll("(?s).*Backup completed: (\\S+).*", "$1");
        assertEquals(Set.of("backup-00.zip", name), backupNames());
    }

    @Test
    void failedBackupIsToldInChatAndNotThrown() throws Exception {
        load(null);
        // A plain file sits where the backups folder should be, so creating the folder fails.
        Files.writeString(backups, "a file where the folder goes");
        execute("forcebackup");
        String console = await("\\[VallaVik] Backup failed! Check logs for details");
        assertTrue(console.contains("Error during backup"));
        assertFalse(console.contains("Check console"));
        // A world file that cannot be read, even by root, fails the backup.
        Files.delete(backups);
        // Linux only: reading /proc/self/mem from offset 0 fails with an I/O error.
        Files.createSymbolicLink(world.resolve("level.dat_old"), Path.of("/proc/self/mem"));
        // Cleared so the earlier "Backup failed" cannot satisfy the next await.
        out.reset();
        execute("forcebackup");
        assertFalse(await("Backup failed").contains("Backup completed"));
    }

    @Test
    void listsBackupsNewestNameFirst() throws Exception {
        load(null);
        execute("listbackups");
        assertTrue(console().contains("[VallaVik] No backups found."));
        Files.createDirectories(backups);
        // The files are written out of order, plus one name without the backup- prefix; the
        // listing drops notes.zip and sorts the rest by name, descending.
        for (String name : List.of("backup-01.zip", "backup-03.zip", "backup-02.zip", "notes.zip")) {
            Files.writeString(backups.resolve(name), "");
        }
        out.reset();
        execute("listbackups");
        // Compares whole lines, so after the reset nothing else may have been printed.
        assertEquals(List.of("[VallaVik] Available backups:", "- backup-03.zip", "- backup-02.zip", "- backup-01.zip",
            "To restore: Stop server → Extract backup ZIP → Replace world folder → Restart"), console().lines().toList());
    }

    @Test
    void scheduledBackupRunsEachIntervalUntilTheServerStops() throws Exception {
        load("backupIntervalMinutes = 1\n");
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // 55 s, inside the one-minute interval, passes with no backups folder, which shows that
        // nothing runs at start; await then gives up to 30 s more.
        Thread.sleep(55_000);
        assertFalse(Files.exists(backups));
        await("Backup completed successfully");
        assertEquals(1, backupNames().size());
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        // Executors' default thread factory names its threads pool-N-thread-M; none of them may
        // still be alive once stopping is posted.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive() && t.getName().startsWith("pool-")));
    }
}
