/*
 * The stand-in server (stubs/, not a real Minecraft server): it does the host's part and no more.
 * It loads every jar in plugins/ by its plugin.yml, brings a small in-memory Vault economy and a
 * PlaceholderAPI stand-in along (unless started with --no-economy or --no-placeholderapi), and
 * reads a typed console, one line a command, each followed by one server tick. See the README for
 * the console's commands.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.PluginClassLoader;

public final class StandInServer {
    /** What a player who joins for the first time without a balance gets. */
    private static final double START_BALANCE = 10_000;

    private final File folder;
    private final boolean placeholderApi;
    private final Server server;
    private final PrintStream out;
    private final Bank bank = new Bank();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        public boolean hasPermission(String name) {
            return true;
        }
    };

    public StandInServer(File folder, PrintStream out, boolean economy, boolean placeholderApi) {
        this.folder = folder;
        this.out = out;
        this.placeholderApi = placeholderApi;
        this.server = new Server(out);
        Bukkit.setServer(server);
        if (economy) {
            server.getServicesManager().register(Economy.class, bank);
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> flags = Arrays.asList(args);
        StandInServer host = new StandInServer(new File("."), System.out,
                !flags.contains("--no-economy"), !flags.contains("--no-placeholderapi"));
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        boolean echo = System.console() == null;
        String line;
        while ((line = in.readLine()) != null) {
            if (echo) {
                System.out.println("> " + line);
            }
            if (!host.handle(line)) {
                break;
            }
        }
        host.stop();
    }

    /** Loads plugins/*.jar by their plugin.yml and enables them, PlaceholderAPI first. */
    public void start() {
        PluginManager plugins = server.getPluginManager();
        if (placeholderApi) {
            PluginClassLoader.builtIn(server, new PlaceholderAPIPlugin(), "PlaceholderAPI", "stand-in");
        }
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars load in file-name order, because plugin.yml's depend and softdepend, which set the
        // load order on a Bukkit server, are not read.
        Arrays.sort(jars == null ? new File[0] : jars);
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                PluginClassLoader.load(server, jar);
            } catch (Exception e) {
                out.println("[SEVERE] Could not load " + jar + ": " + e);
            }
        }
        // No onLoad is called first, as a Bukkit server would do for every plugin before enabling
        // any.
        for (Plugin plugin : plugins.getPlugins()) {
            out.println("[INFO] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugins.enablePlugin(plugin);
        }
    }

    /** Disables every plugin, last loaded first. */
    public void stop() {
        server.getPluginManager().clearPlugins();
        out.println("[INFO] Server stopped.");
    }

    /** One console line, then one tick; false for stop. */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        String rest = words.length > 2 ? line.trim().split("\\s+", 3)[2] : "";
        try {
            switch (words[0]) {
                case "", "#" -> {
                    return true;
                }
                case "stop" -> {
                    return false;
                }
                case "restart" -> {
                    server.getPluginManager().clearPlugins();
                    start();
                }
                case "wait" -> {
                    for (long i = Long.parseLong(words[1]); i > 0; i--) {
                        server.getScheduler().tick();
                    }
                    return true;
                }
                case "join" -> {
                    Player player = server.player(words[1]);
                    player.setOnline(true);
                    if (words.length > 2) {
                        bank.balances.put(player.getUniqueId(), Double.parseDouble(words[2]));
                    } else {
                        bank.balances.putIfAbsent(player.getUniqueId(), START_BALANCE);
                    }
                    out.println("[INFO] " + player.getName() + " joined the game");
                }
                case "quit" -> {
                    Player player = online(words[1]);
                    player.closeInventory();
                    player.setOnline(false);
                    out.println("[INFO] " + player.getName() + " left the game");
                }
                case "op" -> online(words[1]).setOp(true);
                case "perm" -> online(words[1]).grant(words[2]);
                case "balance" -> out.println("[" + words[1] + "] balance "
                        + bank.getBalance(server.player(words[1])));
                case "limit" -> bank.limit = Double.parseDouble(words[1]);
                case "papi" -> out.println("[" + words[1] + "] " + PlaceholderAPI.setPlaceholders(online(words[1]), rest));
                case "look" -> look(online(words[1]));
                case "close" -> online(words[1]).closeInventory();
                case "click" -> click(online(words[1]), Integer.parseInt(words[2]));
                // A trailing space counts: it starts the next argument.
                case "tab" -> tab(online(words[1]), line.stripLeading().split("\\s+", 3)[2].substring(1));
                default -> {
                    if (words[0].startsWith("/")) {
                        dispatch(console, line.trim().substring(1));
                    } else {
                        dispatch(online(words[0]), line.trim().split("\\s+", 2)[1].substring(1));
                    }
                }
            }
        } catch (RuntimeException e) {
            out.println("[console] cannot do that: " + e.getMessage());
        }
        server.getScheduler().tick();
        return true;
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // Only the plain name is looked up, lower-cased; a Bukkit server would also accept the
        // command's aliases and a plugin:name prefix.
        PluginCommand command = server.getPluginManager().command(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!command.getPlugin().isEnabled()) {
            sender.sendMessage("Cannot execute command '" + parts[0] + "' in plugin "
                    + command.getPlugin().getName() + " - plugin is disabled.");
        } else if (command.getExecutor() == null
                || !command.getExecutor().onCommand(sender, command, parts[0], args)) {
            sender.sendMessage(command.getUsage().replace("<command>", parts[0]));
        }
    }

    private void tab(Player player, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = server.getPluginManager().command(parts[0]);
        // Only getTabCompleter is asked here; a Bukkit server would also ask an executor that
        // completes tabs, and would otherwise offer online player names.
        if (parts.length > 1 && command != null && command.getPlugin().isEnabled()
                && command.getTabCompleter() != null) {
            out.println("[" + player.getName() + "] tab: " + String.join(", ", command.getTabCompleter()
                    .onTabComplete(player, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length))));
        }
    }

    /** The open top inventory: its title, then every filled slot. */
    private void look(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view.getTopInventory() == view.getBottomInventory()) {
            out.println("[" + player.getName() + "] look: nothing open");
            return;
        }
        out.println("[" + player.getName() + "] look: " + view.getTitle());
        for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getTopInventory().getItem(slot);
            if (item == null) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            StringBuilder text = new StringBuilder("  " + slot + " " + item.getType());
            if (meta != null && meta.hasDisplayName()) {
                text.append(" \"").append(meta.getDisplayName()).append('"');
            }
            if (meta != null && meta.hasLore()) {
                text.append(" lore ").append(meta.getLore());
            }
            if (meta instanceof SkullMeta skull && skull.getOwningPlayer() != null) {
                text.append(" head ").append(skull.getOwningPlayer().getName());
            }
            out.println(text);
        }
    }

    private void click(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (view.getTopInventory() == view.getBottomInventory()) {
            throw new IllegalArgumentException(player.getName() + " has nothing open");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        server.getPluginManager().callEvent(event);
        // A click nobody cancelled picks the item up: it leaves the inventory.
        if (!event.isCancelled() && event.getClickedInventory() != null) {
            event.getClickedInventory().setItem(event.getSlot(), null);
        }
    }

    /** The economy: balances in memory, a withdrawal short of money and a deposit over the limit refused. */
    private static final class Bank implements Economy {
        final Map<UUID, Double> balances = new HashMap<>();
        Double limit;

        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0 || amount > balance) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
            }
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
        }

        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0 || limit != null && balance + amount > limit) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE,
                        "Balance limit of " + limit + " reached");
            }
            balances.put(player.getUniqueId(), balance + amount);
            return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
        }
    }
}
