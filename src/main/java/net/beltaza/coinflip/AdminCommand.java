/*
 * Runs the admin command, whose only action is reloading the plugin and confirming it to the
 * sender; tab completion offers that action only to senders holding the admin permission.
 */
package net.beltaza.coinflip;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** The admin command (only {@code reload}). */
final class AdminCommand implements CommandExecutor, TabCompleter {

    private final CoinflipPlugin plugin;

    AdminCommand(CoinflipPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even on refusal stops Bukkit from printing the command's usage line,
        // which it does whenever onCommand returns false.
        if (!plugin.require(sender, plugin.settings().permAdmin)) {
            return true;
        }
        // Only the first argument is checked, case-insensitively, so "RELOAD extra" still reloads.
        if (args.length == 0 || !args[0].equalsIgnoreCase("reload")) {
            plugin.send(sender, "usage-admin");
            return true;
        }

        plugin.reload();
        plugin.send(sender, "reloaded");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label,
                                      String[] args) {
        // The typed text is lowercased first, e.g. "Rel" becomes "rel", which is a prefix of
        // "reload".
        if (args.length == 1 && plugin.has(sender, plugin.settings().permAdmin)
                && "reload".startsWith(args[0].toLowerCase(Locale.ROOT))) {
            return List.of("reload");
        }
        return List.of();
    }
}
