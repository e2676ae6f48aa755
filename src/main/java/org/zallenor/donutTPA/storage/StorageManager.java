/*
 * Caches TeleportUser objects by UUID in memory and moves them to and from JSON files under
 * userdata through JsonStorage. Loads and saves share one thread, so they run one at a time in the
 * order submitted, and a load queued after a save runs after it. Callers put a loaded user in the
 * cache with cacheUser and drop it with removeUser; shutdown stops taking work and waits for what
 * is queued.
 */
package org.zallenor.donutTPA.storage;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import com.google.gson.GsonBuilder;
import org.bukkit.Location;
import org.zallenor.donutTPA.DonutTPA;
import org.zallenor.donutTPA.model.TeleportUser;
import org.zallenor.donutTPA.util.LocationSerializer;

/**
 * Caches the players' settings and loads and saves them, in order, on one thread.
 */
public class StorageManager {

    private final DonutTPA plugin;
    private final Map<UUID, TeleportUser> users = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final JsonStorage storage;

    public StorageManager(DonutTPA plugin) {
        this.plugin = plugin;
        this.storage = new JsonStorage(new File(plugin.getDataFolder(), "userdata"), new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(UUID.class, new StorageManager$UUIDSerializer())
                .registerTypeAdapter(Location.class, new LocationSerializer())
                .create());
    }

    /**
     * @return The cached user, or a new one that is cached
     */
    public TeleportUser getTeleportUser(UUID uuid) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so callers racing on one UUID get the
        // same object.
        return users.computeIfAbsent(uuid, TeleportUser::new);
    }

    /**
     * @return The cached user, or null
     */
    public TeleportUser getUser(UUID uuid) {
        return users.get(uuid);
    }

    public CompletableFuture<TeleportUser> loadUser(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> storage.load(uuid), executor);
    }

    public void cacheUser(TeleportUser user) {
        users.put(user.getUuid(), user);
    }

    public CompletableFuture<Void> saveUser(TeleportUser user) {
        CompletableFuture<Void> saved = CompletableFuture.runAsync(() -> storage.save(user), executor);
        // Only logs the failure; the returned future still completes exceptionally, since
        // exceptionally builds a separate future.
        saved.exceptionally(e -> {
            plugin.getLogger().log(Level.WARNING, "Could not save " + user.getUuid(), e);
            return null;
        });
        return saved;
    }

    public void removeUser(UUID uuid) {
        users.remove(uuid);
    }

    /**
     * Lets the pending loads and saves finish.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            // Returns after 30 seconds even if work is still queued.
            executor.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
