// Stand-in for FML's ModContainer (NeoForge is not served here): the host makes one per mod;
// registerConfig loads the file <server folder>/config/<modid>-<type>.toml at once.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final Path configDir;

    public ModContainer(String modId, Path serverDir) {
        this.modId = modId;
        this.configDir = serverDir.resolve("config");
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        spec.load(configDir.resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
    }
}
