// Stand-in for the Bukkit API's Listener marker interface.
package org.bukkit.event;

public interface Listener {
}
