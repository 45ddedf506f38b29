// Stand-in for a NeoForge dedicated server's start (Minecraft and NeoForge are not served here):
// loads the mod, posts its events in the server's order, and runs the commands typed on standard
// input as the console, on the server thread, until "stop" or the end of input.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.vallavik.VallaVik;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public class Main {
    public static void main(String[] args) throws Exception {
        // The first argument is taken as the server folder, with run as the default; Minecraft's
        // Main instead parses named options such as --world.
        Path serverDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        Path world = Files.createDirectories(serverDir.resolve("world"));
        Files.writeString(world.resolve("session.lock"), "\u2603");

        IEventBus modBus = BusBuilder.builder().build();
        new VallaVik(modBus, new ModContainer(VallaVik.MODID, serverDir));
        modBus.post(new FMLCommonSetupEvent());

        MinecraftServer server = new MinecraftServer(world);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        CommandSourceStack console = new CommandSourceStack(server, 4);
        new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line : (Iterable<String>) in.lines()::iterator) {
                String command = line.strip().replaceFirst("^/", "");
                // Here stop ends input and posts ServerStoppingEvent directly, whereas in
                // Minecraft stop is a dispatched command.
                if (command.equals("stop")) {
                    break;
                }
                if (!command.isEmpty()) {
                    server.execute(() -> {
                        try {
                            dispatcher.execute(command, console);
                        } catch (RuntimeException e) {
                            System.out.println(e.getMessage());
                        }
                    });
                }
            }
            server.execute(() -> {
                NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
                server.stopServer();
            });
        }).start();
        server.runServer();
    }
}
