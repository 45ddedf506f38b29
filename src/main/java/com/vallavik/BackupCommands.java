/*
 * Adds two operator commands that drive BackupManager. forcebackup starts an immediate backup on a
 * new thread and answers at once. listbackups prints the archive names found in the backups
 * folder, followed by a restore hint. Each command reads only the server from its command source.
 */
package com.vallavik;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class BackupCommands {
    
    /**
     * Both commands require permission level 2, so only operator-level sources can see or run
     * them.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Comando para forçar backup
        dispatcher.register(
            Commands.literal("forcebackup")
                .requires(source -> source.hasPermission(2)) // Requer permissão de operador
                .executes(context -> executeForceBackup(context))
        );
        
        // Comando para listar backups
        dispatcher.register(
            Commands.literal("listbackups")
                .requires(source -> source.hasPermission(2))
                .executes(context -> executeListBackups(context))
        );
    }
    
    private static int executeForceBackup(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        
        // Passing true also sends the message to other operators and the server log, so they see
        // that a backup was forced.
        source.sendSuccess(() -> Component.literal("§6[VallaVik] §eForcing backup..."), true);
        
        // Executar backup em thread separada
        new Thread(() -> {
            try {
                BackupManager.getInstance().performBackup(server);
            } catch (Exception e) {
                VallaVik.LOGGER.error("Error during forced backup", e);
                source.sendFailure(Component.literal("§6[VallaVik] §cBackup failed! Check console for details."));
            }
        }).start();
        
        // Returns 1 as soon as the thread is started, so the result says nothing about whether the
        // backup worked; the outcome appears in the log and, if enabled, in chat.
        return 1;
    }
    
    private static int executeListBackups(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        
        // getAvailableBackups logs listing errors and returns the names it gathered, so an
        // unreadable folder usually prints the same reply as an empty one.
        List<String> backups = BackupManager.getInstance().getAvailableBackups(server);
        
        if (backups.isEmpty()) {
            // false keeps these replies visible to the sender only.
            source.sendSuccess(() -> Component.literal("§6[VallaVik] §eNo backups found."), false);
        } else {
            source.sendSuccess(() -> Component.literal("§6[VallaVik] §eAvailable backups:"), false);
            for (String backup : backups) {
                // One line per archive, in the order getAvailableBackups returns them.
                source.sendSuccess(() -> Component.literal("§7- §f" + backup), false);
            }
            source.sendSuccess(() -> Component.literal("§7To restore: §fStop server → Extract backup ZIP → Replace world folder → Restart"), false);
        }
        
        return 1;
    }
}
