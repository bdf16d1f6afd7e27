/*
 * The base of every menu: an inventory holder for one viewer. open builds the inventory from the
 * subclass's rows and title, draws it and shows it; refresh draws again in place and, when the
 * title changed, retitles the open window without closing it, so no close event ends the menu.
 * With menus.placeholderapi on in config.yml and PlaceholderAPI installed, the title and every
 * item's name and lore go through PlaceholderAPI for the viewer once our own placeholders are in.
 */
package net.beltaza.coinflip.lib.gui;

import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import net.beltaza.coinflip.lib.SKLookup;
import net.beltaza.coinflip.lib.config.ConfigFile;
import net.beltaza.coinflip.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/** A chest menu shown to one player; MenuListener hands it its clicks and its close. */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    private Inventory inventory;
    /** Read from config.yml on every open, so a changed toggle counts from the next open. */
    private boolean placeholderApi;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    /** Fills {@link #getInventory()}. */
    protected abstract void draw();

    public void open() {
        placeholderApi = SKLookup.find("PlaceholderAPI") != null
                && ConfigFile.shared(JavaPlugin.getProvidingPlugin(getClass()), "config.yml")
                        .load(false).yaml().getBoolean("menus.placeholderapi");
        inventory = Bukkit.createInventory(this, rows() * 9, text(title()));
        draw();
        fremdePlatzhalter();
        viewer.openInventory(inventory);
    }

    public void refresh() {
        if (inventory == null) {
            return;
        }
        draw();
        fremdePlatzhalter();
        InventoryView view = viewer.getOpenInventory();
        String title = text(title());
        if (view.getTopInventory() == inventory && !title.equals(view.getTitle())) {
            view.setTitle(title);
        }
    }

    protected void onClick(InventoryClickEvent event) {
    }

    protected void onClose(InventoryCloseEvent event) {
    }

    /** Whether the click landed in this menu rather than in the player's own inventory below it. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return inventory != null && inventory.equals(event.getClickedInventory());
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    private String text(String raw) {
        return Text.chat(placeholderApi ? PlaceholderAPI.setPlaceholders(viewer, raw) : raw);
    }

    /** Hands every drawn name and lore line to PlaceholderAPI when the toggle says so. */
    private void fremdePlatzhalter() {
        if (!placeholderApi) {
            return;
        }
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta == null) {
                continue;
            }
            if (meta.hasDisplayName()) {
                meta.setDisplayName(text(meta.getDisplayName()));
            }
            if (meta.hasLore()) {
                List<String> lore = new ArrayList<>();
                for (String line : meta.getLore()) {
                    lore.add(text(line));
                }
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
    }
}
