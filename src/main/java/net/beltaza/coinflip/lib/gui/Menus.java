/*
 * Closes menus across all online players, as on reload and shutdown, where open windows would
 * otherwise keep acting on state that is being replaced.
 */
package net.beltaza.coinflip.lib.gui;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Menu helpers over every online player. */
public final class Menus {

    private Menus() {
    }

    /**
     * Closes the open window of every online player whose holder matches. Done at once, not
     * scheduled: on shutdown the plugin's tasks would never run.
     */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> filter) {
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
            if (holder != null && filter.test(holder)) {
                player.closeInventory();
            }
        }
    }
}
