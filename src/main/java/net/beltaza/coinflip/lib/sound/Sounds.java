/*
 * The plugin's sound cues, read once from the settings' sounds section: each key names a sound
 * (for example ui.button.click) that play hands to the player. A missing section or key is silent.
 */
package net.beltaza.coinflip.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Named sound cues. */
public final class Sounds {

    private final Map<String, String> klaenge = new HashMap<>();

    /** @param section the {@code sounds:} section, or {@code null} for no sounds at all */
    public Sounds(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String sound = section.getString(key, "");
            if (sound != null && !sound.isBlank()) {
                klaenge.put(key, sound.trim());
            }
        }
    }

    /** Plays the cue's sound to the player, at the player; a cue without a sound plays nothing. */
    public void play(Player player, String key) {
        String sound = klaenge.get(key);
        if (sound != null) {
            player.playSound(player.getLocation(), sound, 1f, 1f);
        }
    }
}
