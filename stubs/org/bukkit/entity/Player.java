// Stand-in for the Paper API's Player: an entity that receives chat and action bar text.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    void sendActionBar(String message);
}
