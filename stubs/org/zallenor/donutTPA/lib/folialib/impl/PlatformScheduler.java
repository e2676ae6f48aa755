// Stand-in for FoliaLib's PlatformScheduler: an entity's task runs on the server's main thread.
package org.zallenor.donutTPA.lib.folialib.impl;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class PlatformScheduler {
    private final Plugin plugin;

    public PlatformScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Runs the task on the main thread; the stand-in has no task handle to give it, so it gets null. */
    public CompletableFuture<Void> runAtEntity(Entity entity, Consumer<Object> task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The entity is ignored; on Folia, FoliaLib runs this on the entity's region thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                task.accept(null);
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }
}
