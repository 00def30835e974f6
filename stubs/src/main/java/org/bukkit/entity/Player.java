// Stand-in for the Bukkit API's player: a named chatter on the stand-in server.
package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final Server server;
    private final String name;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public void sendMessage(String message) {
        server.sendMessage("[" + name + "] " + message);
    }

    public boolean hasPermission(String permission) {
        return server.isOp(name);
    }

    public void chat(String text) {
        if (text.startsWith("/")) {
            server.dispatch(this, text.substring(1));
        } else {
            // No chat event fires first, unlike Bukkit.
            server.broadcast("<" + name + "> " + text);
        }
    }
}
