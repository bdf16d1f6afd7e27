/*
 * Static helpers over Bukkit's online players: one hands each player to an action scheduled
 * through Scheduler.atEntity, and the others list player names filtered by what the sender can see
 * and by a name prefix.
 */
package net.beltaza.coinflip.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Player iteration and visibility helpers. */
public final class Players {

    private Players() {
    }

    /** Runs {@code action} for a snapshot of online players, each scheduled on that player's entity. */
    public static void each(Plugin plugin, Consumer<Player> action) {
        // The copy fixes the player set when the call is made, so players who join or leave while
        // tasks are being scheduled do not change this loop.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            Scheduler.atEntity(plugin, player, () -> action.accept(player));
        }
    }

    /** Whether {@code sender} can currently see {@code target} (vanished players stay hidden). */
    public static boolean canSee(CommandSender sender, Player target) {
        // Senders that are not players, such as the console, see every player.
        return !(sender instanceof Player viewer) || viewer.canSee(target);
    }

    /**
     * Names of visible online players, optionally prefix-filtered (case-insensitively).
     */
    public static List<String> visibleNames(CommandSender sender) {
        return visibleNames(sender, "");
    }

    public static List<String> visibleNames(CommandSender sender, String prefix) {
        // A null prefix becomes empty and matches every name; both sides use the ROOT locale, so
        // "ste" matches "Steve".
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!canSee(sender, online)) {
                continue;
            }
            String name = online.getName();
            if (name.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                names.add(name);
            }
        }
        // A new list in the order Bukkit's collection yields.
        return names;
    }
}
