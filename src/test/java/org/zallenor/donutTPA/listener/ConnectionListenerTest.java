/*
 * Tests the connection listener: a join loads the saved file into the cache, a quit saves the
 * cached user as it is then and removes it, and a quit before loading ends writes no file.
 */
package org.zallenor.donutTPA.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.zallenor.donutTPA.ServerTest;
import org.zallenor.donutTPA.storage.StorageManager;

class ConnectionListenerTest extends ServerTest {

    @Test
    void joinCachesTheSavedSettingsAndQuitSavesThoseOfTheMomentAndDropsThem() throws Exception {
        StorageManager storage = start(null).getStorageManager();
        UUID uuid = server.join("Alex").getUniqueId();
        // The file is written after join, so this test relies on the load starting at the next
        // tick.
        Files.createDirectories(userFile(uuid).getParentFile().toPath());
        Files.writeString(userFile(uuid).toPath(), "{\"uuid\": \"" + uuid + "\", \"acceptingTpaHere\": false}");

        server.tick();
        awaitStorage(uuid);
        assertFalse(storage.getUser(uuid).isAcceptingTpaHere());

        storage.getUser(uuid).setTpahereUseGui(false);
        server.quit("Alex");
        assertFalse(savedJson(uuid).get("tpahereUseGui").getAsBoolean());
        assertNull(storage.getUser(uuid));
    }

    @Test
    void quitBeforeTheSettingsReachTheCacheWritesNothing() throws Exception {
        start(null);
        Player alex = server.join("Alex");

        // No tick has run, so the user never reached the cache and there is nothing to save.
        server.quit("Alex");
        awaitStorage(alex.getUniqueId());

        assertFalse(userFile(alex.getUniqueId()).exists());
    }
}
