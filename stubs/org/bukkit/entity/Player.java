/*
 * Stand-in for Bukkit's Player (stubs/, not the real API): a concrete player of the stand-in server.
 * What he is sent, and the sounds he hears, are printed as "[name] ...". Permissions come from
 * plugin.yml's defaults, op and the nodes granted from the console. The id is derived from the name,
 * as on an offline-mode server, so a player keeps his id across restarts.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.persistence.PersistentDataContainer;

public class Player implements OfflinePlayer, CommandSender, Entity {
    private final Server server;
    private final String name;
    private final UUID id;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Set<String> granted = new HashSet<>();
    /** The player's own inventory: the bottom of every view, and the top when nothing is open. */
    private final Inventory own = new Inventory(null, 36, "Inventory");
    private final InventoryView nothingOpen;
    private InventoryView view;
    private boolean online;
    private boolean op;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.nothingOpen = new InventoryView(own, own, "Inventory");
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    /** Stand-in only: join (true) or quit (false). */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Stand-in only: a permission node granted from the console. */
    public void grant(String node) {
        granted.add(node);
    }

    public void sendMessage(String message) {
        server.out.println("[" + name + "] " + message);
    }

    public boolean hasPermission(String node) {
        if (granted.contains(node)) {
            return true;
        }
        String def = server.getPluginManager().permissionDefault(node);
        // Bukkit's default for a node no plugin declares is op.
        return switch (def == null ? "op" : def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    public boolean canSee(Player other) {
        return true;
    }

    public Location getLocation() {
        return new Location();
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        server.out.println("[" + name + "] sound " + sound);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public EntityScheduler getScheduler() {
        return new EntityScheduler();
    }

    public InventoryView getOpenInventory() {
        return view != null ? view : nothingOpen;
    }

    /** Opening another inventory closes the one before, with its close event. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new InventoryView(inventory, own, inventory.getTitle());
        return view;
    }

    public void closeInventory() {
        if (view != null) {
            InventoryView closing = view;
            server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
            if (view == closing) {
                view = null;
            }
        }
    }
}
