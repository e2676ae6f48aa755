package org.zallenor.donutTPA.config;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zallenor.donutTPA.DonutTPA;
import org.zallenor.donutTPA.util.MessageUtil;

/**
 * Reads config.yml and sends its messages.
 */
public class ConfigManager {

    private final DonutTPA plugin;
    private final MessageUtil messageUtil;

    public ConfigManager(DonutTPA plugin) {
        this.plugin = plugin;
        this.messageUtil = new MessageUtil(plugin);
    }

    /**
     * Sends a message of config.yml in chat.
     *
     * @param sender       Receiver
     * @param key          Message key under messages
     * @param replacements Placeholder and value pairs
     */
    public void sendMessage(CommandSender sender, String key, String... replacements) {
        messageUtil.sendMessage(sender, key, replacements);
    }

    /**
     * Sends a message of config.yml in the player's action bar.
     *
     * @param player       Receiver
     * @param key          Message key under messages
     * @param replacements Placeholder and value pairs
     */
    public void sendPlayerMessage(Player player, String key, String... replacements) {
        messageUtil.sendActionBar(player, key, replacements);
    }

    public String getMessage(String key) {
        // Gives null when messages.<key> is not set.
        return plugin.getConfig().getString("messages." + key);
    }

    /**
     * @return Requests a sender may make in a day, 0 for no limit
     */
    public int getDailyLimit() {
        // A missing key reads as 0, which means no limit.
        return plugin.getConfig().getInt("daily-request-limit");
    }

    public long getCooldownMillis() {
        // request-cooldown is in seconds: 30 gives 30000 ms. A missing key reads as 0, which means
        // no cooldown.
        return plugin.getConfig().getLong("request-cooldown") * 1000L;
    }
}
