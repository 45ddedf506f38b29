/*
 * The mod's entry point, constructed by NeoForge. It registers the common config and connects
 * server lifecycle events to BackupManager. The scheduler starts once the server has fully started
 * and stops when the server begins stopping. The two commands are added whenever the server builds
 * its command tree.
 */
package com.vallavik;

import com.vallavik.config.BackupConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(VallaVik.MODID)
public class VallaVik {
    public static final String MODID = "vallavik";
    public static final Logger LOGGER = LoggerFactory.getLogger(VallaVik.class);

    /**
     * Setup listens on the mod bus, while server start, stop and command registration are game
     * events on NeoForge.EVENT_BUS.
     */
    public VallaVik(IEventBus modEventBus, ModContainer modContainer) {
        // Registra o listener de setup
        modEventBus.addListener(this::commonSetup);
        
        // Registra a configuração
        modContainer.registerConfig(ModConfig.Type.COMMON, BackupConfig.SPEC);
        
        // Registra os eventos do servidor
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("VallaVik mod initialized!");
    }

    /**
     * Runs after the world has loaded, and this is when the backup interval is read from the
     * config.
     */
    private void onServerStarted(ServerStartedEvent event) {
        // Inicia o sistema de backups quando o servidor inicia
        BackupManager.getInstance().startBackupScheduler(event.getServer());
        LOGGER.info("Backup scheduler started!");
    }
    
    /**
     * Can hold up server shutdown for up to 30 seconds while a running backup finishes.
     */
    private void onServerStopping(ServerStoppingEvent event) {
        // Para o sistema de backups quando o servidor para
        BackupManager.getInstance().stopBackupScheduler();
        LOGGER.info("Backup scheduler stopped!");
    }
    
    private void onRegisterCommands(RegisterCommandsEvent event) {
        // Adds forcebackup and listbackups to the dispatcher that the event supplies.
        BackupCommands.register(event.getDispatcher());
        LOGGER.info("Backup commands registered!");
    }
}
