// Stand-in for FoliaLib (relocated into the plug-in's package): hands out the scheduler.
package org.zallenor.donutTPA.lib.folialib;

import org.bukkit.plugin.java.JavaPlugin;
import org.zallenor.donutTPA.lib.folialib.impl.PlatformScheduler;

public class FoliaLib {
    private final PlatformScheduler scheduler;

    public FoliaLib(JavaPlugin plugin) {
        // Always this one scheduler; FoliaLib picks one per server type.
        this.scheduler = new PlatformScheduler(plugin);
    }

    public PlatformScheduler getScheduler() {
        return scheduler;
    }
}
