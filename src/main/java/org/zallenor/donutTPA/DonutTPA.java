/*
 * Starts and stops the plug-in. onEnable writes the default config.yml when none exists, creates
 * FoliaLib, the config and storage managers and the command bindings, and registers the connection
 * listener; onDisable lets queued storage work finish. The static instance and the getters hand
 * these objects to other code and give null until onEnable has set them.
 */
package org.zallenor.donutTPA;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.zallenor.donutTPA.command.CommandManager;
import org.zallenor.donutTPA.config.ConfigManager;
import org.zallenor.donutTPA.lib.folialib.FoliaLib;
import org.zallenor.donutTPA.listener.ConnectionListener;
import org.zallenor.donutTPA.storage.StorageManager;

/**
 * The plug-in's main class: creates the managers, binds the commands and registers the listener.
 */
public class DonutTPA extends JavaPlugin {

    private static DonutTPA instance;
    private FoliaLib foliaLib;
    private ConfigManager configManager;
    private StorageManager storageManager;

    @Override
    public void onEnable() {
        instance = this;
        // Runs first so config.yml exists before any code reads getConfig().
        saveDefaultConfig();
        foliaLib = new FoliaLib(this);
        configManager = new ConfigManager(this);
        storageManager = new StorageManager(this);
        new CommandManager(this);
        Bukkit.getPluginManager().registerEvents(new ConnectionListener(this), this);
    }

    @Override
    public void onDisable() {
        if (storageManager != null) {
            storageManager.shutdown();
        }
    }

    public static DonutTPA getInstance() {
        return instance;
    }

    public FoliaLib getFoliaLib() {
        return foliaLib;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }
}
