// Stand-in for the Bukkit API's Server interface: only the members that Bukkit's static calls reach.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Player getPlayer(UUID uuid);

    World getWorld(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();
}
