/*
 * Reads the plugin's YAML settings once, in the constructor, into final fields, so a changed file
 * only takes effect through a new Settings object. Each value falls back to a built-in default
 * when its key is absent, and most numbers are clamped into a usable range, so the rest of the
 * class never holds a negative tax or a maximum bet below the minimum. Options given in seconds
 * are converted to server ticks at twenty per second.
 */
package net.beltaza.coinflip;

import java.util.Locale;
import java.util.logging.Logger;

import net.beltaza.coinflip.lib.sound.Sounds;

import org.bukkit.configuration.file.YamlConfiguration;

/** Typed view of the plugin settings. */
final class Settings {
    final double minBet, maxBet;
    final int maxOpen;
    final boolean wholeAmounts;
    final Side defaultSide;                  // null = random

    final double taxPercent;
    final boolean refundOnRestart;
    final boolean logToConsole;

    final double broadcastMin;
    final String mutePermission;
    final boolean playerToggle;

    final boolean animationEnabled;
    final long animationTicks;
    final long stepTicks;
    final long resultTicks;
    final boolean showToCreator;

    final boolean showSkins;
    final long autoRefreshTicks;

    final String permUse, permAdmin;

    final String sideHeads, sideTails;

    final int saveIntervalSeconds;

    final Sounds sounds;

    Settings(YamlConfiguration c, Logger log) {
        // A configured zero or negative minimum becomes 0.01; maxBet is then raised to at least
        // this minimum, which is why minBet must be read first.
        minBet = Math.max(0.01, c.getDouble("bets.min", 100));
        maxBet = Math.max(minBet, c.getDouble("bets.max", 1_000_000));
        maxOpen = Math.max(1, c.getInt("bets.max-open-per-player", 1));
        wholeAmounts = c.getBoolean("bets.whole-amounts-only", true);
        defaultSide = readDefaultSide(c.getString("bets.default-side", "heads"), log);

        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        taxPercent = Math.min(100, Math.max(0, c.getDouble("tax.percent", 5)));
        refundOnRestart = c.getBoolean("games.refund-on-restart", false);
        logToConsole = c.getBoolean("games.log-to-console", true);

        broadcastMin = Math.max(0, c.getDouble("broadcast.min-amount", 1000));
        mutePermission = trim(c.getString("broadcast.mute-permission", "skcoinflip.mute"));
        playerToggle = c.getBoolean("broadcast.player-toggle", true);

        animationEnabled = c.getBoolean("animation.enabled", true);
        // Seconds to ticks, rounded: the default 2 seconds gives 40 ticks, and 0.01 seconds rounds
        // to 0 and is lifted to 1.
        animationTicks = Math.max(1, Math.round(c.getDouble("animation.duration-seconds", 2d) * 20));
        stepTicks = Math.max(1, c.getLong("animation.step-ticks", 4L));
        // Unlike the animation length, the result pause may be zero ticks.
        resultTicks = Math.max(0, Math.round(c.getDouble("animation.result-seconds", 3d) * 20));
        showToCreator = c.getBoolean("animation.show-to-creator", true);

        showSkins = c.getBoolean("menu.show-player-skins", true);
        // Clamped before multiplying, so -3 seconds becomes 0; the default 10 seconds becomes 200
        // ticks.
        autoRefreshTicks = Math.max(0, c.getLong("menu.auto-refresh-seconds", 10L)) * 20L;

        permUse = trim(c.getString("permissions.use", "skcoinflip.use"));
        permAdmin = trim(c.getString("permissions.admin", "skcoinflip.admin"));

        // Display names keep their whitespace, unlike the trimmed permission strings; only an
        // absent key falls back to the default.
        sideHeads = text(c, "sides.heads", "Heads");
        sideTails = text(c, "sides.tails", "Tails");

        saveIntervalSeconds = c.getInt("data.save-interval-seconds", 300);
        sounds = new Sounds(
                c.getConfigurationSection("sounds"));
    }

    /** {@code null} means random. Unknown values fall back to heads, loudly. */
    private static Side readDefaultSide(String raw, Logger log) {
        // Null or blank input reaches the empty case below and so means random, like an explicit
        // "random"; matching ignores case and surrounding spaces.
        String s = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        switch (s) {
            case "random" -> {
                return null;
            }
            case "heads" -> {
                return Side.HEADS;
            }
            case "tails" -> {
                return Side.TAILS;
            }
            case "" -> {
                return null;
            }
            default -> {
                log.warning("bets.default-side: '" + raw + "' is neither heads, tails nor random"
                        + " - using heads.");
                return Side.HEADS;
            }
        }
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static String text(YamlConfiguration c, String key, String def) {
        String s = c.getString(key);
        return s == null ? def : s;
    }
}
