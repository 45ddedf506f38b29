// Stand-in for Minecraft's PlayerList (Minecraft is not served here): chat goes to the console,
// where players would read it.
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;

public class PlayerList {
    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println(message.getString());
    }
}
