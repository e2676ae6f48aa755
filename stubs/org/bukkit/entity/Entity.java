// Stand-in for the Bukkit API's Entity: only its unique id.
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {
    UUID getUniqueId();
}
