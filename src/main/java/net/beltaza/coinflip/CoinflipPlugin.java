/*
 * Runs a two-player coin flip on a Bukkit server, holding each stake until the game is cancelled,
 * settled or refunded. The start hook loads settings and the two menu layouts, restores open games
 * from storage, registers menus, placeholders and commands, and schedules periodic saves. The
 * command methods (create, cancel, accept) always move money through the economy hook before or
 * around changing the store, and put a game back whenever a credit is refused, so a stake is never
 * dropped. After a flip, present routes the outcome through an optional animation menu to deliver
 * and announce. Settings and both menu configs are swapped whole by reload, so readers copy the
 * reference once per call.
 */
package net.beltaza.coinflip;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.beltaza.coinflip.lib.config.ConfigFile;
import net.beltaza.coinflip.lib.economy.EconomyHook;
import net.beltaza.coinflip.lib.gui.MenuConfig;
import net.beltaza.coinflip.lib.gui.MenuListener;
import net.beltaza.coinflip.lib.gui.Menus;
import net.beltaza.coinflip.lib.platform.Players;
import net.beltaza.coinflip.lib.platform.Scheduler;
import net.beltaza.coinflip.lib.storage.StorageFactory;
import net.beltaza.coinflip.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/**
 * A coin flip: a player stakes money, another player accepts, the coin decides
 * who takes the pot.
 *
 * <ol>
 *   <li>{@link #start} wires everything, {@link #stop} pays back every open stake.</li>
 *   <li>{@link MenuConfig} defines both menus, loaded from menu-coinflip.yml.</li>
 *   <li>{@link #reload} re-reads the config and the menu file at runtime.</li>
 * </ol>
 */
public final class CoinflipPlugin extends CoinflipBase {

    /** Swapped on reload, read by menus between opens. */
    private volatile Settings settings;

    /**
     * Holds open games and per-player stats. Set in start, so commands reaching it before start
     * has run would find it null.
     */
    private CoinflipStore store;

    /** PersistentDataContainer key for the player's broadcast toggle. */
    private NamespacedKey announceKey;

    /**
     * Kept so reload can replace it with a fresh load of the same file before loadMenus reads it
     * again.
     */
    private ConfigFile menuFile;
    /**
     * Volatile like settings: reload writes it and menus read it through the getters below.
     */
    private volatile MenuConfig gamesMenu;
    private volatile MenuConfig flipMenu;

    /**
     * Periodic save handle; stop cancels it and sets it to null so a second stop does not cancel
     * it twice.
     */
    private Scheduler.Task saveTask;

    /**
     * Order matters: settings and menus must exist before the store is restored, because refundAll
     * reads settings and the listener reads the sound set.
     */
    @Override
    protected void start() {
        announceKey = new NamespacedKey(this, "announcements");
        // Built from the already loaded main config; Settings gets the logger so it can report bad
        // values itself.
        settings = new Settings(config().yaml(), getLogger());
        // The true argument is passed to load on both this load and the reload path; its meaning
        // lives in ConfigFile.
        menuFile = new ConfigFile(this, "menu-coinflip.yml").load(true);
        loadMenus();

        // Storage settings come from the config's storage section; load must run before size or
        // openGames report anything.
        store = new CoinflipStore(this, StorageFactory.baue(this, config()
                .yaml().getConfigurationSection("storage")));
        store.load();

        // Games left from the last run are either refunded or kept open.
        if (store.size() > 0) {
            // Refunding here runs before commands are bound, so no player can accept a restored
            // game while it is being paid back.
            if (settings.refundOnRestart) {
                refundAll("left over from the last run, games.refund-on-restart is true");
            } else {
                getLogger().info(store.size() + " open games restored - their stakes are still"
                        + " held and they can be accepted. (games.refund-on-restart is false.)");
            }
        }

        // Sounds are attached right after registration, and again on every reload, so clicks use
        // the current settings.
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        MenuListener.useSounds(this, settings.sounds);

        // PlaceholderAPI is only hooked when it is installed.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The boolean result separates a refused registration from success; both are only
            // logged, never fatal.
            if (CoinflipPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skcoinflip_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // Binding after the store is loaded means no command can reach a null store from here on.
        bind("coinflip", new CoinflipCommand(this));
        bind("skcoinflip", new AdminCommand(this));

        // Ticks at 20 per second, with a 30-second floor: a configured 10 becomes 30 and gives 600
        // ticks, while 120 gives 2400. The same value is used as the first delay and the period.
        long ticks = Math.max(30, settings.saveIntervalSeconds) * 20L;
        saveTask = Scheduler.timer(this, () -> store.save(false, false), ticks, ticks);

        // The economy is only checked after startup and not required, because every command
        // re-checks it through requireEconomy.
        if (!economy().available()) {
            getLogger().warning("No Vault economy found - every /coinflip command will answer with"
                    + " messages.no-economy until one is installed.");
        }
        getLogger().info("Coinflip: " + store.size() + " open games, tax "
                + settings.taxPercent + "%" + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    @Override
    protected void stop() {
        // Menus are closed first so no open view acts on games while they are being refunded
        // below.
        closeMenus();
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        // Guarded because start may have failed before the store was built. Refunds run before
        // shutdown so the store still accepts take and putBack.
        if (store != null) {
            refundAll("plugin shutting down");
            store.shutdown();
        }
    }

    /** /skcoinflip reload */
    void reload() {
        closeMenus();           // open views hold the OLD menu - close them cleanly
        // The main config must be re-read before Settings is rebuilt from it, and the menu file
        // before loadMenus parses it.
        reloadConfigFile();
        menuFile = new ConfigFile(this, "menu-coinflip.yml").load(true);
        settings = new Settings(config().yaml(), getLogger());
        loadMenus();
        // Reattaches sounds because the new Settings carries a new sound set.
        MenuListener.useSounds(this, settings.sounds);
    }

    private void loadMenus() {
        // Both menus are parsed from the same file; the flip layout lives under its own section
        // with the same layout path.
        gamesMenu = MenuConfig.load(menuFile.yaml(), "menu.layout", getLogger());
        ConfigurationSection flip = menuFile.yaml().getConfigurationSection("flip");
        if (flip == null) {
            getLogger().warning("menu-coinflip.yml has no `flip:` section - the flip animation"
                    + " is off until it is restored.");
            // A null flip menu turns the animation off in present, whatever animationEnabled says.
            flipMenu = null;
        } else {
            flipMenu = MenuConfig.load(flip, "menu.layout", getLogger());
        }
    }

    private void closeMenus() {
        // Closes only this plugin's two menu types, matched by holder class.
        Menus.closeAll(this, h -> h instanceof GamesMenu || h instanceof FlipMenu);
    }

    private void bind(String name, CommandExecutor executor) {
        // A null command means plugin.yml lacks it; the plugin keeps running with that command
        // unbound.
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().severe("Command /" + name + " is missing from plugin.yml.");
            return;
        }
        command.setExecutor(executor);
        // Executors that also complete arguments are set as completer, so one object serves both
        // roles.
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    // ---------------------------------------------------------------- commands

    /**
     * Open a new game. The STAKE IS TAKEN FIRST: the game is only put on the
     * board once the money has left the player.
     */
    void create(Player player, double amount, Side side) {
        // Copying the volatile field once keeps every check in this call on one snapshot, even if
        // reload swaps settings midway.
        Settings s = settings;
        if (!requireEconomy(player)) {
            return;
        }
        // Flooring happens before the limit checks: with wholeAmounts on, 99.9 becomes 99 and is
        // then compared to minBet.
        if (s.wholeAmounts) {
            amount = Math.floor(amount);
        }
        if (amount < s.minBet) {
            refuse(player, "amount-too-low", Map.of("min", money(s.minBet)));
            return;
        }
        if (amount > s.maxBet) {
            refuse(player, "amount-too-high", Map.of("max", money(s.maxBet)));
            return;
        }
        // Counts games already on the board, so with maxOpen 3 a fourth post is refused.
        if (store.countOf(player.getUniqueId()) >= s.maxOpen) {
            refuse(player, "too-many-open", Map.of("max", String.valueOf(s.maxOpen)));
            return;
        }

        // Nothing has been stored yet, so a refused or short debit needs no undo.
        EconomyHook.Booking booking = economy().debit(player, amount);
        if (!booking.done()) {
            refuseStake(player, booking, amount);
            return;
        }

        Game game = store.add(player.getUniqueId(), player.getName(), amount, side);
        // Saved at once so a crash after the debit still finds the held stake in storage on the
        // next start.
        store.save(false, false); // persist the held stake right away
        if (s.logToConsole) {
            getLogger().info("Posted " + CoinflipStore.describe(game) + " - stake held.");
        }

        // The payout and tax shown are worked out from the current tax setting; accept computes
        // them again at settle time.
        message(player, "created", Map.of(
                "amount", money(amount),
                "side", sideName(side),
                "other_side", sideName(side.other()),
                "payout", money(payout(amount)),
                "tax", money(tax(amount))));
        cue(player, "created");
    }

    /**
     * Take a game back. The game is removed from the board FIRST and put back
     * if the economy refuses the refund, so a failed refund is never a lost stake.
     */
    void cancel(Player player, Game game) {
        // Also guards refunds: without an economy the game stays on the board untouched.
        if (!requireEconomy(player)) {
            return;
        }
        // Only the creator may cancel a game.
        if (!game.creator().equals(player.getUniqueId())) {
            return;
        }
        // take returns null when another path removed the game first, so the same stake cannot be
        // refunded twice.
        Game gone = store.take(game.id());
        if (gone == null) {
            refuse(player, "game-gone", Map.of());
            return;
        }
        // Uses the game's stored amount, not anything the player supplies.
        EconomyHook.Booking refund = economy().credit(player, gone.amount());
        if (!refund.done()) {
            // putBack restores the removed game, so the stake stays held and listed.
            store.putBack(gone); // the money never moved
            store.save(false, false);
            refuse(player, "cancel-refused", Map.of(
                    "amount", money(gone.amount()),
                    "reason", reasonOf(refund)));
            return;
        }
        store.save(false, false);
        if (settings.logToConsole) {
            getLogger().info("Cancelled " + CoinflipStore.describe(gone) + " - stake refunded.");
        }
        message(player, "cancelled", Map.of("amount", money(gone.amount()),
                "side", sideName(gone.side())));
    }

    /** /coinflip cancel */
    void cancelAll(Player player) {
        if (!requireEconomy(player)) {
            return;
        }
        // Works on the list gamesOf returns; each cancel takes the game from the store by id, and
        // a game already gone is reported as game-gone.
        List<Game> games = store.gamesOf(player.getUniqueId());
        if (games.isEmpty()) {
            refuse(player, "nothing-to-cancel", Map.of());
            return;
        }
        // Every game sends its own success or refusal message, so a partial failure shows per
        // game.
        for (Game game : games) {
            cancel(player, game);
        }
    }

    /**
     * Accept a game. Stake first, then take the game out of the store, then
     * toss. If the payout itself is refused, the game is called off.
     */
    void accept(Player player, long gameId) {
        // One snapshot of settings for the whole accept; present and announce later read their
        // own.
        Settings s = settings;
        if (!requireEconomy(player)) {
            return;
        }
        // A lookup only; the game is not removed until the challenger has paid.
        Game game = store.byId(gameId);
        if (game == null) {
            refuse(player, "game-gone", Map.of());
            return;
        }
        // The creator gets the cancel path instead, so nobody flips against themselves.
        if (game.creator().equals(player.getUniqueId())) {
            cancel(player, game); // the creator's "accept" is a cancel
            return;
        }

        // The stake equals the creator's; a refusal ends here with nothing to undo.
        EconomyHook.Booking stake = economy().debit(player, game.amount());
        if (!stake.done()) {
            refuseStake(player, stake, game.amount());
            return;
        }

        // Somebody else may have taken the game during the debit: give the
        // challenger's stake back in that case.
        Game taken = store.take(gameId);
        // The game vanished between lookup and take, so the challenger's debit is reversed; if
        // that credit fails too, only a severe log records it.
        if (taken == null) {
            if (!economy().credit(player, game.amount()).done()) {
                getLogger().severe("Could not give " + money(game.amount()) + " back to "
                        + player.getName() + " (" + player.getUniqueId() + ") - the game was"
                        + " gone and the economy refused the refund. Refund by hand.");
            }
            refuse(player, "game-gone", Map.of());
            return;
        }

        // The flip
        Side landed = Side.random();
        boolean creatorWins = landed == taken.side();
        // For a 100 stake at 5% tax, tax is 100*2*5/100 = 10 and payout is 200 - 10 = 190.
        double tax = tax(taken.amount());
        double payout = payout(taken.amount());
        Outcome outcome = new Outcome(taken, player.getUniqueId(), player.getName(),
                landed, creatorWins, payout, tax);

        // Pay the winner. The house keeps `tax`, so only `payout` is paid out.
        OfflinePlayer beneficiary = creatorWins
                ? Bukkit.getOfflinePlayer(taken.creator()) : player;
        // A payout of zero (tax at 100%) skips the credit, and the game still settles.
        if (payout > 0) {
            EconomyHook.Booking credit = economy().credit(beneficiary, payout);
            if (!credit.done()) {
                callOff(player, taken, outcome, credit);
                return;
            }
        }

        // Net result for the winner: payout minus own stake, so 190 - 100 = 90 in the example
        // above.
        store.record(outcome.winner(), outcome.winnerName(), true, payout - taken.amount());
        // The loser's record is minus the stake, -100 in the example.
        store.record(outcome.loser(), outcome.loserName(), false, -taken.amount());
        store.save(false, false);

        if (s.logToConsole) {
            getLogger().info("Settled " + CoinflipStore.describe(taken) + ": " + player.getName()
                    + " accepted, coin " + landed.name().toLowerCase(Locale.ROOT)
                    + ", " + outcome.winnerName() + " wins " + money(payout)
                    + (tax > 0 ? ", house keeps " + money(tax) : "") + ".");
        }
        // Called only after money and stats are final, so the animation never decides anything.
        present(player, outcome);
    }

    /**
     * The payout could not reach the winner. Refund both sides; if the
     * creator's refund is refused, the game goes back on the board.
     */
    private void callOff(Player challenger, Game game, Outcome outcome, EconomyHook.Booking refusal) {
        // The challenger is refunded first; a refusal here is only logged, never retried.
        if (!economy().credit(challenger, game.amount()).done()) {
            getLogger().severe("Could not give " + money(game.amount()) + " back to "
                    + challenger.getName() + " (" + challenger.getUniqueId() + ") after "
                    + CoinflipStore.describe(game) + " was called off. Refund by hand.");
        }
        // The creator's refund decides whether the game is over or goes back on the board.
        boolean creatorPaid = economy().credit(Bukkit.getOfflinePlayer(game.creator()), game.amount()).done();
        if (!creatorPaid) {
            // Keep the game open with the creator's stake still held.
            store.putBack(game);
        }
        store.save(false, false);
        getLogger().warning("Called off " + CoinflipStore.describe(game) + ": the economy refused"
                + " to pay " + money(outcome.payout()) + " to " + outcome.winnerName()
                + " (" + reasonOf(refusal) + "). " + (creatorPaid
                ? "Both stakes went back." : "The challenger's stake went back; the creator's"
                        + " refund was refused too, so the game is open again with the stake held."));

        // The same values go to both players, built once.
        Map<String, String> values = Map.of("amount", money(game.amount()), "reason", reasonOf(refusal));
        refuse(challenger, "game-called-off", values);
        Player creator = Bukkit.getPlayer(game.creator());
        // The creator is told only when the game really ended; if it went back, their game is
        // simply open again.
        if (creatorPaid && creator != null) {
            // Messages to the creator run on the creator's own entity scheduler, since this call
            // runs in the challenger's context.
            Scheduler.atEntity(this, creator, () -> {
                if (creator.isOnline()) {
                    refuse(creator, "game-called-off", values);
                }
            });
        }
    }

    /** Show the flip animation if enabled, then deliver the result. */
    private void present(Player challenger, Outcome outcome) {
        Settings s = settings;
        Player creator = Bukkit.getPlayer(outcome.game().creator());
        // Animation needs both the setting and a parsed flip section.
        boolean animate = s.animationEnabled && flipMenu != null;

        // The result lands when the animation finishes.
        Runnable reveal = () -> {
            deliver(challenger, outcome);
            announce(outcome);
        };
        Runnable revealToCreator = () -> {
            Player c = Bukkit.getPlayer(outcome.game().creator());
            if (c != null) {
                deliver(c, outcome);
            }
        };

        // Without animation the challenger hears the result right away, and the creator through
        // their own scheduler.
        if (!animate) {
            reveal.run();
            if (creator != null) {
                Scheduler.atEntity(this, creator, revealToCreator);
            }
            return;
        }
        // If the challenger logged off before the task ran, reveal still runs, so the broadcast is
        // not lost.
        Scheduler.atEntity(this, challenger, () -> {
            if (challenger.isOnline()) {
                new FlipMenu(challenger, this, outcome, reveal).open();
            } else {
                reveal.run();
            }
        });
        // The creator sees the animation only when showToCreator is set.
        if (creator == null) {
            return;
        }
        // With showToCreator off, the creator gets the result without a menu, at the same time as
        // scheduling allows.
        if (s.showToCreator) {
            Scheduler.atEntity(this, creator, () -> {
                if (creator.isOnline()) {
                    new FlipMenu(creator, this, outcome, revealToCreator).open();
                } else {
                    revealToCreator.run();
                }
            });
        } else {
            Scheduler.atEntity(this, creator, revealToCreator);
        }
    }

    /** Message and sound for one player's view of a settled outcome. */
    void deliver(Player player, Outcome outcome) {
        // Offline players get nothing; their stats are already recorded.
        if (!player.isOnline()) {
            return;
        }
        // Chooses the won or lost message key and the win or lose sound for this viewer.
        boolean won = outcome.wonBy(player.getUniqueId());
        message(player, won ? "won" : "lost", outcome.values(this, player.getUniqueId()));
        cue(player, won ? "win" : "lose");
    }

    // ----------------------------------------------------------- announcements

    /** The server-wide win line, respecting threshold and both opt-out styles. */
    private void announce(Outcome outcome) {
        Settings s = settings;
        // Games below broadcastMin are not announced; the stake size decides, not the payout.
        if (outcome.game().amount() < s.broadcastMin) {
            return;
        }
        // Read straight from the live config on every call; a missing or empty template turns
        // broadcasts off.
        String template = config().yaml().getString("messages.broadcast-win", "");
        if (template == null || template.isEmpty()) {
            return;
        }
        // Placeholders are filled without a viewer id, so the line is the same for every
        // recipient.
        String line = Text.chat(Text.apply(prefix() + template, outcome.values(this, null)));
        // Each player is filtered by their own preference, with the settings snapshot of this
        // call.
        Players.each(this, player -> {
            if (hearsAnnouncements(player, s)) {
                player.sendMessage(line);
            }
        });
    }

    /** A player's broadcast preference: the PDC toggle wins, else the permission flag. */
    private boolean hearsAnnouncements(Player player, Settings s) {
        // The stored byte counts only while playerToggle is on; when it is off, a saved choice is
        // ignored, not deleted.
        if (s.playerToggle) {
            Byte stored = player.getPersistentDataContainer().get(announceKey, PersistentDataType.BYTE);
            if (stored != null) {
                // Any non-zero byte means hear; toggleAnnouncements writes 1 or 0.
                return stored != 0;
            }
        }
        // With no stored choice: an empty mute permission means everyone hears; otherwise holders
        // of it are muted.
        return s.mutePermission.isEmpty() || !player.hasPermission(s.mutePermission);
    }

    /** /coinflip notifications, only when the player-toggle is enabled. */
    void toggleAnnouncements(Player player) {
        Settings s = settings;
        if (!s.playerToggle) {
            refuse(player, "notifications-locked", Map.of());
            return;
        }
        // Flips the effective state, so a player muted by permission turns announcements on with
        // the first use.
        boolean nowOn = !hearsAnnouncements(player, s);
        // After this the stored byte overrides the mute permission until it is toggled again.
        player.getPersistentDataContainer().set(announceKey, PersistentDataType.BYTE,
                (byte) (nowOn ? 1 : 0));
        message(player, nowOn ? "notifications-on" : "notifications-off");
        cue(player, "click");
    }

    // ----------------------------------------------------------- lifecycle safety

    /** Pay back every open stake (disable, or restart with refund-on-restart on). */
    private void refundAll(String why) {
        // Works on a list from openGames and takes each game by id before paying.
        List<Game> open = store.openGames();
        if (open.isEmpty()) {
            return;
        }
        // Without an economy nothing is removed, so the held stakes survive in storage.
        if (!economy().available()) {
            getLogger().warning(open.size() + " open games could not be refunded (" + why + "):"
                    + " no economy is available. Their stakes stay held in storage and the games"
                    + " come back on the next start.");
            return;
        }
        int refunded = 0;
        for (Game game : open) {
            // take makes the removal and payment one step per game against any concurrent cancel
            // or accept.
            Game taken = store.take(game.id()); // already taken elsewhere: no double refund
            if (taken == null) {
                continue;
            }
            OfflinePlayer payee = Bukkit.getOfflinePlayer(taken.creator());
            // Returns true only when the deposit went through; only those games count as refunded.
            if (economy().deposit(payee, taken.amount())) {
                refunded++;
                getLogger().info("Refunded " + CoinflipStore.describe(taken) + " (" + why + ").");
            } else {
                // Back on the board, a failed refund can be retried by a later refundAll or
                // cancelled by its creator.
                store.putBack(taken); // never lose a stake to an error: keep the game
                getLogger().log(Level.SEVERE, "Could not refund " + CoinflipStore.describe(taken)
                        + " - the economy refused the deposit. The game is kept.");
            }
        }
        // One save after the loop covers every removal and putBack.
        store.save(false, false);
        getLogger().info("Refunded " + refunded + " of " + open.size() + " open games (" + why + ").");
    }

    // --------------------------------------------------------------------- stats

    /** /coinflip stats [player] - looks up online players first, then stored names. */
    void showStats(CommandSender sender, String name) {
        // id stays null when the player is found only by stored name; that hides the open-game
        // count below.
        UUID id = null;
        String shown = name;
        PlayerStats stats;
        // An empty or missing name means the sender's own stats, which only a player has.
        if (name == null || name.isEmpty()) {
            if (!(sender instanceof Player self)) {
                message(sender, "only-players");
                return;
            }
            id = self.getUniqueId();
            shown = self.getName();
            stats = store.stats(id);
        } else {
            // Exact-name match only; partial names fall through to the stored-name lookup.
            Player online = Bukkit.getPlayerExact(name);
            if (online != null) {
                id = online.getUniqueId();
                shown = online.getName();
                stats = store.stats(id);
            } else {
                stats = store.statsByName(name);
            }
        }
        if (stats == null) {
            // Known by neither online id nor stored name: reported as unknown with the name as
            // typed.
            if (id == null) {
                message(sender, "stats-unknown", Map.of("player", shown));
                return;
            }
            // An online player with no record gets zero stats instead of the unknown message.
            stats = new PlayerStats(shown, 0, 0, 0.0); // no games yet, but a known player
        }
        // Open games can only be counted by id, so name-only lookups show 0.
        message(sender, "stats", statsValues(stats, id == null ? 0 : store.countOf(id)));
    }

    /**
     * Builds the placeholder map for the stats message; profit is formatted like any other amount.
     */
    Map<String, String> statsValues(PlayerStats stats, int openGames) {
        Map<String, String> values = new HashMap<>();
        values.put("player", stats.name);
        values.put("wins", String.valueOf(stats.wins));
        values.put("losses", String.valueOf(stats.losses));
        values.put("games", String.valueOf(stats.games()));
        values.put("profit", money(stats.profit));
        values.put("open", String.valueOf(openGames));
        return values;
    }

    // ---------------------------------------------------------------------- menus

    /** Open the games menu on the player's own scheduler. */
    void openGames(Player player) {
        // Opened on the player's own scheduler and only if still online by the time the task runs.
        Scheduler.atEntity(this, player, () -> {
            if (player.isOnline()) {
                new GamesMenu(player, this).open();
            }
        });
    }

    // ---------------------------------------------------------------------- utils

    private boolean requireEconomy(CommandSender sender) {
        // Sends no-economy and a deny sound, so callers just return on false.
        if (economy().available()) {
            return true;
        }
        message(sender, "no-economy");
        if (sender instanceof Player player) {
            cue(player, "deny");
        }
        return false;
    }

    /** A stake was not taken: say WHY with the right key. */
    private void refuseStake(Player player, EconomyHook.Booking booking, double amount) {
        // Order of checks: an explicit refusal first, then a missing economy, else the message
        // assumes too little money and shows the current balance.
        if (booking.refused()) {
            refuse(player, "economy-refused", Map.of("reason", reasonOf(booking)));
        } else if (booking.outcome() == EconomyHook.Outcome.NO_ECONOMY) {
            refuse(player, "no-economy", Map.of());
        } else {
            refuse(player, "not-enough-money", Map.of(
                    "amount", money(amount),
                    "balance", money(economy().balance(player))));
        }
    }

    /** The reason the economy gave, or the outcome name as a last resort. */
    private static String reasonOf(EconomyHook.Booking booking) {
        // A reason from the economy wins; otherwise a missing economy gets fixed text and any
        // other outcome is shown by its lowercased name.
        if (booking.reason() != null) {
            return booking.reason();
        }
        return booking.outcome() == EconomyHook.Outcome.NO_ECONOMY
                ? "no economy is connected" : booking.outcome().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Every refusal pairs the message with the deny sound.
     */
    private void refuse(Player player, String key, Map<String, String> values) {
        message(player, key, values);
        cue(player, "deny");
    }

    /** Send messages.&lt;key&gt; with placeholders. */
    void send(CommandSender to, String key, Map<String, String> values) {
        message(to, key, values);
    }

    /** The same, without placeholders. */
    void send(CommandSender to, String key) {
        message(to, key, Map.of());
    }

    /**
     * Reads the current sound set, so reloads change sounds without re-binding.
     */
    void cue(Player player, String key) {
        settings.sounds.play(player, key);
    }

    /** A blank permission passes. */
    boolean has(CommandSender sender, String permission) {
        // A null or empty permission passes for every sender.
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** Check the permission, or tell the sender no. */
    boolean require(CommandSender who, String permission) {
        if (has(who, permission)) {
            return true;
        }
        message(who, "no-permission");
        if (who instanceof Player player) {
            cue(player, "deny");
        }
        return false;
    }

    /** Tax is charged on the combined pot, once - never per side. */
    double tax(double amount) {
        // Charged on twice the stake: a 50 stake at 10% taxes 100*10/100 = 10.
        return amount * 2 * settings.taxPercent / 100.0;
    }

    /** What the winner receives. */
    double payout(double amount) {
        // The winner gets both stakes minus the one tax: 50 at 10% pays 100 - 10 = 90.
        return (amount * 2) - tax(amount);
    }

    String money(double amount) {
        return EconomyHook.format(amount);
    }

    String sideName(Side side) {
        Settings s = settings;
        // Any side that is not HEADS gets the tails label.
        return side == Side.HEADS ? s.sideHeads : s.sideTails;
    }

    // ------------------------------------------------------------------ getters

    Settings settings() {
        return settings;
    }

    CoinflipStore store() {
        return store;
    }

    MenuConfig gamesMenuConfig() {
        return gamesMenu;
    }

    MenuConfig flipMenuConfig() {
        return flipMenu;
    }
}
