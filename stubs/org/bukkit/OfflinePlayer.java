/* Stand-in for Bukkit's OfflinePlayer (stubs/, not the real API): the members the plugin calls. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
