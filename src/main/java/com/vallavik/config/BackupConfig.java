/*
 * Declares the mod's three settings, with defaults and allowed ranges, in one backup_settings
 * section of the common config. VallaVik registers the built SPEC, and BackupManager reads the
 * values when it uses them.
 */
package com.vallavik.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class BackupConfig {
    public static final ModConfigSpec SPEC;
    
    public static final ModConfigSpec.IntValue BACKUP_INTERVAL_MINUTES;
    public static final ModConfigSpec.BooleanValue SHOW_CHAT_NOTIFICATIONS;
    public static final ModConfigSpec.IntValue MAX_BACKUPS;
    
    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        
        builder.push("backup_settings");
        
        // Allowed range is 1 to 1440 minutes, one minute up to one day; the default is 30.
        BACKUP_INTERVAL_MINUTES = builder
            .comment("Interval between automatic backups in minutes")
            .defineInRange("backupIntervalMinutes", 30, 1, 1440);
            
        SHOW_CHAT_NOTIFICATIONS = builder
            .comment("Show chat notifications when backup starts and ends")
            .define("showChatNotifications", true);
        
        // The minimum of 1 means cleanup's toDelete is always smaller than the file count, so at
        // least one archive remains; the default is 2.
        MAX_BACKUPS = builder
            .comment("Maximum number of backups to keep (oldest will be deleted)")
            .defineInRange("maxBackups", 2, 1, 100);
            
        builder.pop();
        
        SPEC = builder.build();
    }
}
