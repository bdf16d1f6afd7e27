/*
 * Stand-in for Bukkit's Material (stubs/, not the real API): only the materials that the plugin's
 * code and its shipped menu file name; any other name is unknown here.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, PLAYER_HEAD, GOLD_INGOT, GOLD_BLOCK, IRON_BLOCK, EMERALD_BLOCK, REDSTONE_BLOCK,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, ARROW, BOOK, PAPER, CLOCK, BARRIER;

    public boolean isAir() {
        return this == AIR;
    }

    /** The material of that name ("minecraft:" and case ignored), or null. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
