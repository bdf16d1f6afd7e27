/*
 * Exposes coinflip data as PlaceholderAPI placeholders under the skcoinflip identifier, reading
 * the plugin's store fresh on every request. The pool size needs no player, player-specific keys
 * return an empty string when no player is given, and tallies fall back to zeros when the store
 * holds no stats for the player.
 */
package net.beltaza.coinflip;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI integration.
 *
 * <p>Identifier {@code skcoinflip}: {@code %skcoinflip_<get>%}
 * <ul>
 *   <li>{@code games} - open games in the shared pool</li>
 *   <li>{@code open} - number of games the requesting player has open</li>
 *   <li>{@code wins} / {@code losses} / {@code played} - the player's all-time tally</li>
 *   <li>{@code profit} - net profit, formatted as money</li>
 * </ul>
 */
final class CoinflipPlaceholders extends PlaceholderExpansion {

    private final CoinflipPlugin plugin;

    /**
     * Private, so instances are only created through register, which returns PlaceholderAPI's
     * registration result.
     */
    private CoinflipPlaceholders(CoinflipPlugin plugin) {
        this.plugin = plugin;
    }

    static boolean register(CoinflipPlugin plugin) {
        return new CoinflipPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skcoinflip";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercased once, so every key below matches case-insensitively.
        String key = params.toLowerCase(Locale.ROOT);
        // Answered before the null-player check, so it works where no player is available.
        if (key.equals("games")) {
            return String.valueOf(plugin.store().size());
        }
        if (player == null) {
            return "";
        }
        if (key.equals("open")) {
            return String.valueOf(plugin.store().countOf(player.getUniqueId()));
        }

        PlayerStats stats = plugin.store().stats(player.getUniqueId());
        if (stats == null) {
            // Without stored stats, an empty-named zero record makes wins show "0" and profit show
            // money(0.0).
            stats = new PlayerStats("", 0, 0, 0.0);
        }
        return switch (key) {
            case "wins" -> String.valueOf(stats.wins);
            case "losses" -> String.valueOf(stats.losses);
            case "played" -> String.valueOf(stats.games());
            case "profit" -> plugin.money(stats.profit);
            // Null tells PlaceholderAPI the key is unknown, so the placeholder text stays as
            // typed; with a null player an unknown key returns "" instead.
            default -> null;
        };
    }
}
