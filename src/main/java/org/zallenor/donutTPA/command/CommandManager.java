package org.zallenor.donutTPA.command;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.zallenor.donutTPA.DonutTPA;
import org.zallenor.donutTPA.command.commands.TpahereguitoggleCommand;
import org.zallenor.donutTPA.command.commands.TpaheretoggleCommand;

/**
 * Binds the commands of plugin.yml to their classes.
 */
public class CommandManager {

    /**
     * Each name must be declared in plugin.yml. Otherwise getCommand gives null and enabling fails
     * here.
     */
    public CommandManager(DonutTPA plugin) {
        plugin.getCommand("tpaheretoggle").setExecutor(new TpaheretoggleCommand(plugin));
        plugin.getCommand("tpahereguitoggle").setExecutor(new TpahereguitoggleCommand(plugin));
    }

    /**
     * A command that refuses a non-player when it is player-only, and a sender without its permission when
     * one is set, before it runs.
     */
    public abstract static class AbstractCommand implements CommandExecutor {

        protected final DonutTPA plugin;
        private final String permission;
        private final boolean playerOnly;

        /**
         * @param plugin     Plugin instance
         * @param name       Command name (the command is bound by its plugin.yml name)
         * @param permission Permission the sender needs, or null for none
         * @param usage      Usage text
         * @param playerOnly Whether only players may run the command
         */
        protected AbstractCommand(DonutTPA plugin, String name, String permission, String usage, boolean playerOnly) {
            this.plugin = plugin;
            this.permission = permission;
            this.playerOnly = playerOnly;
        }

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // The player-only check comes first, so a console gets "player-only" even when it also
            // lacks the permission.
            if (playerOnly && !(sender instanceof Player)) {
                plugin.getConfigManager().sendMessage(sender, "player-only");
            } else if (permission != null && !sender.hasPermission(permission)) {
                plugin.getConfigManager().sendMessage(sender, "no-permission");
            } else {
                execute(sender, args);
            }
            // This always returns true, so Bukkit never prints the plugin.yml usage text; every
            // refusal sends its own message instead.
            return true;
        }

        /**
         * This runs only after both checks pass. For a player-only command the sender can
         * therefore be cast to Player.
         */
        public abstract void execute(CommandSender sender, String[] args);
    }
}
