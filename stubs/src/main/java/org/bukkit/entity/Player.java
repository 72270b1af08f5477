package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** Stand-in for the Bukkit API's Player, not the real one: the members the plugin calls. */
public interface Player extends OfflinePlayer, CommandSender {
    InetSocketAddress getAddress();

    Spigot spigot();

    /** Spigot's chat component messages; the server implementation answers them. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
