/*
 * One item as a menu file describes it - material, amount, name and lore - built into a fresh
 * ItemStack on every draw with the caller's %placeholders% filled in and colours translated.
 */
package net.beltaza.coinflip.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.coinflip.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** An item of a menu file. */
public final class ItemSpec {

    private final Material material;
    private final int amount;
    private final String name;
    private final List<String> lore;

    private ItemSpec(Material material, int amount, String name, List<String> lore) {
        this.material = material;
        this.amount = amount;
        this.name = name;
        this.lore = lore;
    }

    /** The item at {@code path}, or null when it names no material or one the server lacks (logged). */
    static ItemSpec from(ConfigurationSection section, String path, Logger log) {
        String raw = section == null ? null : section.getString("material");
        if (raw == null) {
            return null;
        }
        Material material = Material.matchMaterial(raw);
        if (material == null) {
            log.warning(path + ".material: '" + raw + "' is no material - the slot stays empty.");
            return null;
        }
        return new ItemSpec(material, Math.max(1, Math.min(64, section.getInt("amount", 1))),
                section.getString("name"), section.getStringList("lore"));
    }

    public Material material() {
        return material;
    }

    public ItemStack build(Map<String, String> placeholders) {
        return build(placeholders, null, material);
    }

    /** Built as another material, with a head owner when {@code owner} is given and the item is a head. */
    public ItemStack build(Map<String, String> placeholders, OfflinePlayer owner, Material as) {
        ItemStack item = new ItemStack(as, amount);
        ItemMeta meta = item.getItemMeta();
        // Air has no meta to carry a name.
        if (meta == null) {
            return item;
        }
        if (name != null) {
            meta.setDisplayName(Text.chat(Text.apply(name, placeholders)));
        }
        if (!lore.isEmpty()) {
            List<String> lines = new ArrayList<>();
            for (String line : lore) {
                lines.add(Text.chat(Text.apply(line, placeholders)));
            }
            meta.setLore(lines);
        }
        if (owner != null && meta instanceof SkullMeta skull) {
            skull.setOwningPlayer(owner);
        }
        item.setItemMeta(meta);
        return item;
    }
}
