// Stand-in for the Bukkit API's BukkitScheduler: only a task for the server's main thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Returns nothing here; Bukkit's runTask returns a BukkitTask.
 */
public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);
}
