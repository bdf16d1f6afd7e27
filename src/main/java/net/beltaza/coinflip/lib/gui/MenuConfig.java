/*
 * A menu as its file describes it. Next to the layout list (one string a row, one symbol a slot)
 * stand the title, the filler symbol (the slots a menu fills itself), symbols: with an item and an
 * optional action per symbol, and items: with the named items a menu builds on its own. A bad
 * entry is logged and its slot left empty, never fatal, so a typo costs one slot and not the menu.
 */
package net.beltaza.coinflip.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;

/** Layout, title and items of one menu. */
public final class MenuConfig {

    /** The layout rows, nine slots each; a slot past a short row is a space. */
    public record Layout(List<String> rows) {
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < rows.size() * 9; slot++) {
                if (at(slot) == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }

        char at(int slot) {
            String row = rows.get(slot / 9);
            return slot % 9 < row.length() ? row.charAt(slot % 9) : ' ';
        }
    }

    private final String title;
    private final Layout layout;
    private final char filler;
    private final Map<Character, ItemSpec> symbols = new HashMap<>();
    private final Map<Character, String> actions = new HashMap<>();
    private final Map<String, ItemSpec> items = new HashMap<>();

    private MenuConfig(String title, Layout layout, char filler) {
        this.title = title;
        this.layout = layout;
        this.filler = filler;
    }

    /**
     * @param layoutPath where the layout list stands, e.g. {@code menu.layout}; title, filler,
     *     symbols and items stand beside it
     */
    public static MenuConfig load(ConfigurationSection file, String layoutPath, Logger log) {
        String base = layoutPath.substring(0, layoutPath.lastIndexOf('.') + 1);
        // Warnings name the section too, so a fault under flip: is not taken for the games menu's.
        String at = file.getCurrentPath().isEmpty() ? "" : file.getCurrentPath() + ".";
        List<String> rows = new ArrayList<>(file.getStringList(layoutPath));
        if (rows.isEmpty() || rows.size() > 6) {
            log.warning(at + layoutPath + " needs 1 to 6 rows, not " + rows.size() + ".");
            rows = rows.isEmpty() ? List.of("") : rows.subList(0, 6);
        }
        String fillerText = file.getString(base + "filler", " ");
        MenuConfig menu = new MenuConfig(file.getString(base + "title", ""), new Layout(List.copyOf(rows)),
                fillerText.isEmpty() ? ' ' : fillerText.charAt(0));

        ConfigurationSection symbols = file.getConfigurationSection(base + "symbols");
        for (String key : symbols == null ? List.<String>of() : symbols.getKeys(false)) {
            if (key.length() != 1) {
                log.warning(at + base + "symbols." + key + ": a symbol is one character - left out.");
                continue;
            }
            ConfigurationSection symbol = symbols.getConfigurationSection(key);
            ItemSpec item = ItemSpec.from(symbol, at + base + "symbols." + key, log);
            if (item != null) {
                menu.symbols.put(key.charAt(0), item);
            }
            String action = symbol == null ? null : symbol.getString("action");
            if (action != null) {
                menu.actions.put(key.charAt(0), action);
            }
        }
        ConfigurationSection items = file.getConfigurationSection(base + "items");
        for (String name : items == null ? List.<String>of() : items.getKeys(false)) {
            ItemSpec item = ItemSpec.from(items.getConfigurationSection(name), at + base + "items." + name, log);
            if (item != null) {
                menu.items.put(name, item);
            }
        }
        // Said once per symbol, not once per slot.
        Set<Character> unknown = new LinkedHashSet<>();
        for (String row : rows) {
            for (char symbol : row.toCharArray()) {
                if (symbol != ' ' && symbol != menu.filler
                        && (symbols == null || !symbols.contains(String.valueOf(symbol))) && unknown.add(symbol)) {
                    log.warning(at + layoutPath + ": symbol '" + symbol + "' is not under " + at + base
                            + "symbols - its slots stay empty.");
                }
            }
        }
        return menu;
    }

    public String title() {
        return title;
    }

    public int rows() {
        return layout.rows().size();
    }

    public Layout layout() {
        return layout;
    }

    public char fillerSymbol() {
        return filler;
    }

    /** Draws every slot's symbol item with the placeholders. */
    public void render(Inventory inventory, Map<String, String> placeholders) {
        render(inventory, placeholders, (char) 0);
    }

    /** The same, leaving the slots of {@code skipped} to the caller. */
    public void render(Inventory inventory, Map<String, String> placeholders, char skipped) {
        for (int slot = 0; slot < rows() * 9; slot++) {
            char symbol = layout.at(slot);
            if (symbol != skipped) {
                ItemSpec item = symbols.get(symbol);
                inventory.setItem(slot, item == null ? null : item.build(placeholders));
            }
        }
    }

    /** Hides next on the last page and previous on the first. */
    public void paging(Inventory inventory, int page, int pages) {
        if (page + 1 >= pages) {
            for (int slot : slotsOfAction("next")) {
                inventory.setItem(slot, null);
            }
        }
        if (page <= 0) {
            for (int slot : slotsOfAction("previous")) {
                inventory.setItem(slot, null);
            }
        }
    }

    /** A named item of {@code items:}, or null. */
    public ItemSpec item(String name) {
        return items.get(name);
    }

    public List<Integer> slotsOfAction(String action) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < rows() * 9; slot++) {
            if (action.equals(actionAt(slot))) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /** The action of the slot's symbol, or null. */
    public String actionAt(int slot) {
        return slot < 0 || slot >= rows() * 9 ? null : actions.get(layout.at(slot));
    }
}
