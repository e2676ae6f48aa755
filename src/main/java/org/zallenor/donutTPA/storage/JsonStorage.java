/*
 * Persists each player's TeleportUser as a UTF-8 JSON file named after their UUID inside one
 * folder, using the supplied Gson instance for both reading and writing. load falls back to a
 * fresh TeleportUser when no file exists, and save creates the folder first, so the folder need
 * not exist before the first save.
 */
package org.zallenor.donutTPA.storage;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import com.google.gson.Gson;
import org.zallenor.donutTPA.model.TeleportUser;

/**
 * Reads and writes one JSON file a player.
 */
public class JsonStorage {

    private final File folder;
    private final Gson gson;

    public JsonStorage(File folder, Gson gson) {
        this.folder = folder;
        this.gson = gson;
    }

    /**
     * @return The saved user, or a new one when the player has no file
     */
    public TeleportUser load(UUID uuid) {
        File file = file(uuid);
        // A missing file is not an error: a first-time player gets a new user keyed by the
        // requested UUID.
        if (!file.exists()) {
            return new TeleportUser(uuid);
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, TeleportUser.class);
        } catch (IOException e) {
            // I/O failures are wrapped unchecked, so callers declare nothing but the failure still
            // propagates.
            throw new UncheckedIOException(e);
        }
    }

    public void save(TeleportUser user) {
        try {
            Files.createDirectories(folder.toPath());
            try (Writer writer = Files.newBufferedWriter(file(user.getUuid()).toPath(), StandardCharsets.UTF_8)) {
                gson.toJson(user, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private File file(UUID uuid) {
        return new File(folder, uuid + ".json");
    }
}
