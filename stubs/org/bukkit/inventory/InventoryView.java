/* Stand-in for Bukkit's InventoryView (stubs/, not the real API): the open window, top over bottom. */
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private String title;

    public InventoryView(Inventory top, Inventory bottom, String title) {
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
