/*
 * Dispatches the player-facing coinflip command. A stats lookup comes first and is open to any
 * sender with the use permission; every other form needs a player. A first argument that is not a
 * known keyword is treated as a bet amount with an optional side, validated here and then passed
 * to the plugin's create. Tab completion suggests keywords and the minimum bet, online names after
 * stats, and sides after a valid amount.
 */
package net.beltaza.coinflip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.coinflip.lib.economy.EconomyHook;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** The coinflip command: open menu, create, cancel, stats, notifications and help. */
final class CoinflipCommand implements CommandExecutor, TabCompleter {

    private final CoinflipPlugin plugin;

    CoinflipCommand(CoinflipPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Settings settings = plugin.settings();

        // Stats can be read by anyone with the use permission - console included.
        if (args.length > 0 && args[0].equalsIgnoreCase("stats")) {
            if (!plugin.require(sender, settings.permUse)) {
                return true;
            }
            // The optional second argument names the player to look up; with "stats" alone, null
            // is passed.
            plugin.showStats(sender, args.length > 1 ? args[1] : null);
            return true;
        }

        if (!(sender instanceof Player player)) {
            plugin.send(sender, "only-players");
            return true;
        }
        // This runs after the player check, so the console gets "only-players" rather than a
        // permission message.
        if (!plugin.require(sender, settings.permUse)) {
            return true;
        }

        if (args.length == 0) {
            plugin.openGames(player);
            return true;
        }

        // Keywords are lowercased with Locale.ROOT, so "CANCEL" matches, and each group of aliases
        // shares one branch.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "cancel", "remove", "delete" -> plugin.cancelAll(player);
            case "menu", "list", "games", "open" -> plugin.openGames(player);
            case "help" -> plugin.send(sender, "usage");
            case "notifications", "notify", "announcements" ->
                plugin.toggleAnnouncements(player);
            // Any other word, e.g. "100" or "abc", is sent to create, which decides whether it is
            // a valid amount.
            default -> create(player, args);               // <amount> [side]
        }
        return true;
    }

    /** {@code <amount> [side]} betting flow: parse, else complain and play the deny cue. */
    private void create(Player player, String[] args) {
        double amount = EconomyHook.parseAmount(args[0]);
        // Rejects zero, negatives, infinity and NaN, e.g. "-5" or "0", with invalid-amount and the
        // deny cue.
        if (amount <= 0 || Double.isInfinite(amount) || Double.isNaN(amount)) {
            plugin.send(player, "invalid-amount", Map.of("input", args[0]));
            plugin.cue(player, "deny");
            return;
        }

        Side side;
        if (args.length > 1) {
            side = Side.parse(args[1], plugin.settings());
            // A null result means Side.parse, checking against the current settings, did not
            // recognise the word.
            if (side == null) {
                plugin.send(player, "invalid-side", Map.of("input", args[1]));
                plugin.cue(player, "deny");
                return;
            }
        } else {
            Side configured = plugin.settings().defaultSide;
            // With no side argument, the configured default is used when set; otherwise the side
            // is chosen at random.
            side = configured != null ? configured : Side.random();
        }
        plugin.create(player, amount, side);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label,
                                      String[] args) {
        if (args.length == 1) {
            // The formatted minimum bet has its commas removed, e.g. "1,000" is offered as "1000".
            return starting(args[0], List.of("cancel", "stats", "notifications",
                    plugin.money(plugin.settings().minBet).replace(",", "")));
        }
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("stats")) {
                List<String> names = new ArrayList<>();
                // Names are collected from players online at completion time.
                for (Player online : Bukkit.getOnlinePlayers()) {
                    names.add(online.getName());
                }
                return starting(args[1], names);
            }
            // Sides are suggested only after a first argument that parses to a positive amount,
            // and the suggestions are always the fixed words heads and tails.
            if (EconomyHook.parseAmount(args[0]) > 0) {
                return starting(args[1], List.of("heads", "tails"));
            }
        }
        return List.of();
    }

    private static List<String> starting(String typed, List<String> options) {
        // The match is a case-insensitive prefix test that keeps each option's original case and
        // order, e.g. "NO" keeps "notifications".
        String lower = typed.toLowerCase(Locale.ROOT);
        List<String> hits = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                hits.add(option);
            }
        }
        return hits;
    }
}
