package org.zallenor.donutTPA;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/**
 * Starts the plug-in in the stand-in server, in a folder of its own, and reads what it prints and saves.
 */
public abstract class ServerTest {

    /**
     * A fresh folder for each test, so no config or user file carries over between tests.
     */
    @TempDir
    protected File dir;
    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected StandInServer server;

    /** Starts the server; a config text, when given, is the config file found at start. */
    protected DonutTPA start(String config) throws Exception {
        // The config is written before the server starts, so saveDefaultConfig finds it and leaves
        // it in place.
        if (config != null) {
            Files.createDirectories(dataFolder().toPath());
            Files.writeString(new File(dataFolder(), "config.yml").toPath(), config);
        }
        // Autoflush is on, so output() sees each line as soon as it is printed.
        server = new StandInServer(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        return (DonutTPA) server.getPlugin();
    }

    @AfterEach
    void stopServer() {
        // server is still null when start() was never called or threw before the server existed.
        if (server != null) {
            server.stop();
        }
    }

    protected File dataFolder() {
        return new File(dir, "plugins/DonutTPA");
    }

    protected String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Waits until the storage thread has done all that was handed to it so far. */
    protected void awaitStorage(UUID uuid) {
        ((DonutTPA) server.getPlugin()).getStorageManager().loadUser(uuid).join();
    }

    protected File userFile(UUID uuid) {
        return new File(dataFolder(), "userdata/" + uuid + ".json");
    }

    protected JsonObject savedJson(UUID uuid) throws IOException {
        // Saves run on the storage thread, so the file is read only after the queue before it has
        // finished.
        awaitStorage(uuid);
        return JsonParser.parseString(Files.readString(userFile(uuid).toPath())).getAsJsonObject();
    }
}
