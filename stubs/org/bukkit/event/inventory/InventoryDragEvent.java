/* Stand-in for Bukkit's InventoryDragEvent (stubs/, not the real API). */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event {
    private final InventoryView view;

    public InventoryDragEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() {
        return view;
    }

    /** The stand-in moves no dragged items, so there is nothing to undo. */
    public void setCancelled(boolean cancel) {
    }
}
