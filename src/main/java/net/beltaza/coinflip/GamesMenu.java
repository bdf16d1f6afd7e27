/*
 * Shows the open games page by page, newest first, in the slots marked with the layout's filler
 * symbol, reading the store's cached sorted snapshot. draw records in drawn which game each slot
 * shows. onClick checks that map first to accept a clicked game; otherwise it runs the slot's
 * configured action. When autoRefreshTicks is positive, a timer redraws the menu on the viewer's
 * entity scheduler and cancels itself once the menu is no longer open. Placeholders for the title,
 * header items and entries come from values, which mixes the viewer's own stats with the betting
 * settings.
 */
package net.beltaza.coinflip;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.coinflip.lib.gui.ItemSpec;
import net.beltaza.coinflip.lib.gui.Menu;
import net.beltaza.coinflip.lib.gui.MenuConfig;
import net.beltaza.coinflip.lib.platform.Scheduler;
import net.beltaza.coinflip.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * The paged list of open games, with an optional periodic refresh while it
 * stays open.
 */
final class GamesMenu extends Menu {
 private final CoinflipPlugin plugin;
 private final MenuConfig config;
 /**
  * Slots reserved for game entries, in layout order; their count sets the page size.
  */
 private final List<Integer> gameSlots;

 /**
  * Zero-based page index; draw clamps it when games disappear, and the title shows it plus one.
  */
 private int page;
 /** slot -> game id */
 private final Map<Integer, Long> drawn = new HashMap<>();
 private Scheduler.Task ticker;

 GamesMenu(Player viewer, CoinflipPlugin plugin) {
  super(viewer);
  this.plugin = plugin;
  this.config = plugin.gamesMenuConfig();
  this.gameSlots = config.layout().slotsOf(config.fillerSymbol());
 }

 @Override
 protected String title() {
  // pageCount is 0 when there are no games, so the max makes the title read page 1 of 1.
  return Text.apply(config.title(),
   values(page + 1, Math.max(1, pageCount()), plugin.store().size()));
 }

 @Override
 protected int rows() {
  return config.rows();
 }

 private int pageCount() {
  // The max keeps a layout with no game slots from dividing by zero; e.g. 10 games over 7 slots
  // give ceil(10/7) = 2 pages.
  int perPage = Math.max(1, gameSlots.size());
  return (int) Math.ceil(plugin.store().size() / (double) perPage);
 }

 // Refreshes the menu periodically while it is open; stops once it is closed.
 @Override
 public void open() {
  super.open();
  long every = plugin.settings().autoRefreshTicks;
  // The ticker check keeps a second open from starting a second timer.
  if (every <= 0L || ticker != null) return;
  ticker = Scheduler.timer(plugin, () -> Scheduler.atEntity(plugin, viewer, () -> {
   // Once the viewer leaves or another inventory replaces this one, the timer cancels itself.
   if (!zeigtDieses()) {
    stopTicker();
    return;
   }
   refresh();
  }), every, every);
 }

 @Override
 protected void onClose(InventoryCloseEvent event) {
  stopTicker();
 }

 private void stopTicker() {
  if (ticker != null) {
   ticker.cancel();
   ticker = null;
  }
 }

 @Override
 protected void draw() {
  List<Game> list = plugin.store().openGames();
  int perPage = Math.max(1, gameSlots.size());
  // E.g. on page index 1 with 7 slots, if games drop to 5 then pages becomes 1 and page is clamped
  // to 0.
  int pages = Math.max(1, (int) Math.ceil(list.size() / (double) perPage));
  if (page >= pages) page = pages - 1;

  Map<String, String> head = values(page + 1, pages, list.size());
  config.render(getInventory(), head, config.fillerSymbol());
  config.paging(getInventory(), page, pages);

  // Rebuilt on each draw, so clicks map only to what is currently shown.
  drawn.clear();
  int first = page * perPage;
  // One timestamp for the whole page, so every age is measured from the same moment.
  long now = System.currentTimeMillis();
  for (int index = 0; index < gameSlots.size(); index++) {
   int slot = gameSlots.get(index);
   int entry = first + index;
   if (entry >= list.size()) {
    getInventory().setItem(slot, null); // clear leftovers on a shrunk page
    continue;
   }
   Game game = list.get(entry);
   getInventory().setItem(slot, entry(game, head, now));
   drawn.put(slot, game.id());
  }
 }

 private Map<String, String> values(int page, int maxPage, int count) {
  Settings s = plugin.settings();
  PlayerStats stats = plugin.store().stats(viewer.getUniqueId());
  // A viewer with no record yet sees zero stats under their current name.
  if (stats == null) stats = new PlayerStats(viewer.getName(), 0, 0, 0.0);
  Map<String, String> vars = new HashMap<>(
   plugin.statsValues(stats, plugin.store().countOf(viewer.getUniqueId())));
  vars.put("page", String.valueOf(page));
  vars.put("max_page", String.valueOf(maxPage));
  vars.put("count", String.valueOf(count));
  vars.put("max_open", String.valueOf(s.maxOpen));
  vars.put("min", plugin.money(s.minBet));
  vars.put("max", plugin.money(s.maxBet));
  vars.put("tax_percent", trimmed(s.taxPercent));
  return vars;
 }

 // A whole-valued percent shows without the noisy .0; fractions keep their
 // decimals.
 private static String trimmed(double value) {
  // E.g. 5.0 gives "5" and 2.5 gives "2.5"; equality with rint is the test for a whole value.
  return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
 }

 private ItemStack entry(Game game, Map<String, String> head, long now) {
  boolean mine = game.creator().equals(viewer.getUniqueId());
  // Own games use the own-game item when it is configured and fall back to game; with neither, the
  // slot stays empty.
  ItemSpec spec = config.item(mine ? "own-game" : "game");
  if (spec == null) spec = config.item("game");
  if (spec == null) return null;

  Map<String, String> vars = new HashMap<>(head);
  vars.put("player", game.creatorName());
  vars.put("amount", plugin.money(game.amount()));
  // The pot is the two equal stakes together; payout and tax come from the plugin.
  vars.put("pot", plugin.money(game.amount() * 2.0));
  vars.put("payout", plugin.money(plugin.payout(game.amount())));
  vars.put("tax", plugin.money(plugin.tax(game.amount())));
  vars.put("side", plugin.sideName(game.side()));
  vars.put("other_side", plugin.sideName(game.side().other()));
  vars.put("age", age(now - game.createdAt()));
  vars.put("id", String.valueOf(game.id()));

  // With skins off, a player head is built as a gold ingot and no owner is set.
  if (spec.material() == Material.PLAYER_HEAD && !plugin.settings().showSkins) {
   return spec.build(vars, null, Material.GOLD_INGOT);
  }
  ItemStack item = spec.build(vars);
  // The head owner is the online player when there is one, otherwise the offline profile for the
  // uuid.
  if (item.getItemMeta() instanceof SkullMeta skull) {
   Player online = Bukkit.getPlayer(game.creator());
   skull.setOwningPlayer(online != null ? online : Bukkit.getOfflinePlayer(game.creator()));
   item.setItemMeta(skull);
  }
  return item;
 }

 /** Age in whole minutes, shown as minutes, hours and minutes, or days and hours. */
 static String age(long millis) {
  // Negative ages clamp to 0; e.g. 90 minutes give "1h 30m" and 1500 minutes give "1d 1h".
  long minutes = Math.max(0L, millis) / 60_000L;
  if (minutes >= 24 * 60) return (minutes / (24 * 60)) + "d " + (minutes % (24 * 60) / 60) + "h";
  if (minutes >= 60) return (minutes / 60) + "h " + (minutes % 60) + "m";
  return minutes + "m";
 }

 @Override
 protected void onClick(InventoryClickEvent event) {
  if (!clickedTopInventory(event)) return;
  int slot = event.getSlot();

  // Game slots are checked before configured actions, so a game entry takes over any action on the
  // same slot.
  Long gameId = drawn.get(slot);
  if (gameId != null) {
   plugin.accept(viewer, gameId);
   if (zeigtDieses()) refresh(); // only if this menu is still open
   return;
  }

  String action = config.actionAt(slot);
  if (action == null) return;
  switch (action) {
   // info has no behaviour of its own here beyond a redraw.
   case "refresh", "info" -> refresh();
   case "next" -> {
    // The bound uses the live game count, so next does nothing on the last page.
    if (page + 1 < pageCount()) {
     page++;
     refresh();
    }
   }
   case "previous" -> {
    if (page > 0) {
     page--;
     refresh();
    }
   }
   case "close" -> viewer.closeInventory();
   default -> {
   }
  }
 }

 private boolean zeigtDieses() {
  InventoryView view = viewer.isOnline() ? viewer.getOpenInventory() : null;
  return view != null && view.getTopInventory().getHolder() == this;
 }
}
