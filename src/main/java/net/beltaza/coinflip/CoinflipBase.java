/*
 * Supplies the enable and disable lifecycle for the coinflip plugin. On enable it loads
 * settings.yml, hooks the economy, then runs the subclass start() and reports startup, disabling
 * the plugin if start() throws. Subclasses read the settings and the economy hook through
 * accessors. message() looks up keys in the loaded settings, adds the prefix, fills placeholders
 * and translates colors.
 */
package net.beltaza.coinflip;

import java.util.Map;

import net.beltaza.coinflip.lib.SKModule;
import net.beltaza.coinflip.lib.config.ConfigFile;
import net.beltaza.coinflip.lib.economy.EconomyHook;
import net.beltaza.coinflip.lib.platform.Startup;
import net.beltaza.coinflip.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Thin plugin base: it owns the startup plumbing only - {@code settings.yml} in its own folder,
 * the economy hook and the startup report - and leaves every game concern to the subclass.
 */
public abstract class CoinflipBase extends SKModule {

    /**
     * Replaced by a new object on every reload, so code that keeps an old reference instead of
     * calling config() again sees stale values.
     */
    private ConfigFile config;
    private EconomyHook economy;

    /** Subclass startup; any exception disables the plugin. */
    protected abstract void start() throws Exception;

    protected void stop() {}

    @Override
    public final void onEnable() {
        // Loaded before the economy hook and start(), so config() and message() already work
        // inside start().
        config = new ConfigFile(this, "settings.yml").load(true);
        economy = new EconomyHook(this);
        economy.hook();
        try {
            start();
            // Reached only when start() returns normally, so a failed start is never reported as a
            // successful startup.
            Startup.melde(this);
        } catch (Exception e) {
            // The log points at the settings file path the config reports.
            getLogger().severe("Startup failed - check plugins/" + getName()
                    + "/" + config.realPath());
            e.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        // onDisable is final, so subclasses can clean up only by overriding stop().
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected EconomyHook economy() {
        return economy;
    }

    /** Re-read settings.yml from disk. */
    protected void reloadConfigFile() {
        config = new ConfigFile(this, "settings.yml").load(true);
    }

    protected String prefix() {
        String prefix = config.yaml().getString("prefix", "");
        // Guarantees callers a non-null prefix, so concatenation never produces the text "null".
        return prefix == null ? "" : prefix;
    }

    /**
     * Send a configured message: prefix + {@code messages.<key>}, with placeholders replaced
     * and colors translated. A missing or empty key sends nothing.
     */
    protected void message(CommandSender to, String key, Map<String, String> placeholders) {
        String raw = config.yaml().getString("messages." + key, "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // The prefix is joined before placeholders are applied, so placeholders inside the prefix
        // are replaced too.
        to.sendMessage(Text.chat(Text.apply(prefix() + raw, placeholders)));
    }

    protected void message(CommandSender to, String key) {
        // Sends with no substitutions, but the prefix and color translation still apply.
        message(to, key, Map.of());
    }
}
