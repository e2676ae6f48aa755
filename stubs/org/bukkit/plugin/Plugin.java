// Stand-in for the Bukkit API's Plugin interface.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
