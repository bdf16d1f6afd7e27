/*
 * Keeps the open coinflip wagers, each player's win and loss record and the next game id in
 * memory, and mirrors them to a Storage backend under three namespaces. Mutators mark what they
 * touched in the dirty sets, and save copies only those rows, or every row on a full save, into
 * plain string maps while it holds the lock. It then either runs the write inline or hands it to
 * the single writer thread. load must run before use and replaces all state with what storage
 * holds. shutdown drains the writer, does one last synchronous full save and then closes storage.
 */
package net.beltaza.coinflip;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.coinflip.lib.economy.EconomyHook;
import net.beltaza.coinflip.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Thread model: one lock guards the in-memory maps; writes run off-thread from
 * snapshots taken under it, except the final write at shutdown, which runs
 * synchronously after waiting for pending ones. After a failed write the next
 * save is full, and the failed write's deletes are queued again.
 */
final class CoinflipStore {
 /**
  * Storage namespaces: games are keyed by id, stats by player uuid, and a single meta entry holds
  * the next id.
  */
 private static final String NS_GAMES = "coinflip-games";
 private static final String NS_STATS = "coinflip-stats";
 private static final String NS_META = "coinflip-meta";
 private static final String META_KEY = "state";
 private static final String NEXT_ID = "next-id";

 /**
  * Field names inside a game row; load and save must agree on them, or stored games come back
  * unreadable.
  */
 private static final String F_CREATOR = "creator";
 private static final String F_CREATOR_NAME = "creator-name";
 private static final String F_AMOUNT = "amount";
 private static final String F_SIDE = "side";
 private static final String F_CREATED = "created-at";

 /**
  * Field names inside a stats row.
  */
 private static final String F_NAME = "name";
 private static final String F_WINS = "wins";
 private static final String F_LOSSES = "losses";
 private static final String F_PROFIT = "profit";

 // Newest first; the id breaks ties between games created in the same millisecond.
 private static final Comparator<Game> NEWEST =
  Comparator.comparingLong(Game::createdAt).reversed()
   .thenComparing(Comparator.comparingLong(Game::id).reversed());

 private final Plugin plugin;
 private final Storage storage;
 /**
  * One thread, so queued writes reach storage in the same order save submitted them.
  */
 private final ExecutorService writer = Executors.newSingleThreadExecutor(r ->
  new Thread(r, "SKCoinflip-Save"));

 // LinkedHashMap: keeps the insertion order of the games.
 private final Map<Long, Game> games = new LinkedHashMap<>();
 /**
  * Open-game count per creator, kept in step with games by add, putBack, take and load, so countOf
  * never has to scan.
  */
 private final Map<UUID, Integer> countByCreator = new HashMap<>();
 private final Map<UUID, PlayerStats> stats = new HashMap<>();
 // Game entries that failed to load; written back unchanged on every full save.
 private final Map<String, Map<String, String>> unreadable = new LinkedHashMap<>();
 // Cached sorted snapshot of the open games; cleared on every change to the
 // game set and rebuilt on the next read.
 private List<Game> view;

 /**
  * Dirty sets that save drains; removedGames holds string keys because storage entries are named
  * by the id's decimal text.
  */
 private final Set<Long> changedGames = new LinkedHashSet<>();
 private final Set<String> removedGames = new LinkedHashSet<>();
 private final Set<UUID> changedStats = new LinkedHashSet<>();
 /**
  * Next id to hand out; load raises it above every stored id and the stored next-id, e.g. stored
  * games 3 and 7 with next-id 5 give 8.
  */
 private long nextId = 1L;
 /**
  * Set by the writer thread and read by save under the lock, hence volatile.
  */
 private volatile boolean writeFailed;

 CoinflipStore(Plugin plugin, Storage storage) {
  this.plugin = plugin;
  this.storage = storage;
 }

 // ---- reads ----
 synchronized List<Game> openGames() {
  List<Game> v = view;
  if (v == null) {
   // Built only on the first read after a change; List.copyOf makes it unmodifiable, so every
   // caller can share the same list.
   List<Game> sorted = new ArrayList<>(games.values());
   sorted.sort(NEWEST);
   view = v = List.copyOf(sorted);
  }
  return v;
 }

 synchronized Game byId(long id) {
  return games.get(id);
 }

 synchronized int countOf(UUID creator) {
  return countByCreator.getOrDefault(creator, 0);
 }

 synchronized List<Game> gamesOf(UUID creator) {
  List<Game> out = new ArrayList<>();
  // Linear scan over all open games; the result is a new mutable list that belongs to the caller.
  for (Game g : games.values()) if (g.creator().equals(creator)) out.add(g);
  out.sort(NEWEST);
  return out;
 }

 synchronized int size() {
  return games.size();
 }

 synchronized int unreadableCount() {
  return unreadable.size();
 }

 synchronized PlayerStats stats(UUID uuid) {
  PlayerStats s = stats.get(uuid);
  // Hands out a copy, so callers cannot change the stored counters outside the lock.
  return s == null ? null : s.copy();
 }

 // Case-insensitive lookup by the last known player name.
 synchronized PlayerStats statsByName(String name) {
  if (name == null || name.isEmpty()) return null;
  // Linear scan; if two uuids share a name, the first one in HashMap iteration order is returned.
  for (PlayerStats s : stats.values()) {
   if (s.name.equalsIgnoreCase(name)) return s.copy();
  }
  return null;
 }

 // ---- mutations ----
 synchronized Game add(UUID creator, String creatorName, double amount, Side side) {
  // The id is taken from the counter before the put, so ids rise with creation order and can break
  // NEWEST ties.
  Game game = new Game(nextId++, creator, creatorName, amount, side, System.currentTimeMillis());
  games.put(game.id(), game);
  countByCreator.merge(creator, 1, Integer::sum);
  changedGames.add(game.id());
  // Drops a delete left pending for this id by an earlier take, so the next save only writes the
  // row.
  removedGames.remove(String.valueOf(game.id()));
  view = null;
  return game;
 }

 // Puts a previously taken game back under its own id.
 synchronized void putBack(Game game) {
  // Unlike add, this keeps the game's id and creation time; e.g. take(5) followed by putBack
  // cancels the pending delete of "5" and rewrites the row.
  games.put(game.id(), game);
  countByCreator.merge(game.creator(), 1, Integer::sum);
  changedGames.add(game.id());
  removedGames.remove(String.valueOf(game.id()));
  view = null;
 }

 synchronized Game take(long id) {
  Game game = games.remove(id);
  if (game == null) return null;
  // A game added and taken between two saves never gets written; only its delete is queued.
  changedGames.remove(id);
  removedGames.add(String.valueOf(id));
  // When computeIfPresent returns null the key is removed, so a creator with no open games leaves
  // the map instead of staying at 0.
  countByCreator.computeIfPresent(game.creator(), (u, c) -> c <= 1 ? null : c - 1);
  view = null;
  return game;
 }

 synchronized void record(UUID uuid, String name, boolean won, double profitDelta) {
  // The first record creates an entry with zero counters; later calls replace the name only when a
  // non-empty one is given.
  PlayerStats s = stats.computeIfAbsent(uuid, u -> new PlayerStats(name, 0, 0, 0.0));
  if (name != null && !name.isEmpty()) s.name = name;
  if (won) s.wins++;
  else s.losses++;
  // profit adds the signed delta exactly as it is passed in.
  s.profit += profitDelta;
  changedStats.add(uuid);
 }

 synchronized void load() {
  // Everything is cleared first, so load also works as a reload; any unsaved changes are dropped.
  games.clear();
  countByCreator.clear();
  stats.clear();
  unreadable.clear();
  changedGames.clear();
  removedGames.clear();
  changedStats.clear();
  view = null;
  nextId = 1L;

  // A missing or unparseable next-id falls back to 1.
  long storedNext = number(storage.read(NS_META, META_KEY).get(NEXT_ID), 1L);
  for (Map.Entry<String, Map<String, String>> e : storage.readAll(NS_GAMES).entrySet()) {
   Map<String, String> row = e.getValue();
   long id;
   UUID creator;
   double amount;
   try {
    id = Long.parseLong(e.getKey());
    creator = UUID.fromString(row.getOrDefault(F_CREATOR, ""));
    // The "" defaults make a missing creator or amount fail to parse, just like a malformed one;
    // NumberFormatException extends IllegalArgumentException, so one catch covers both.
    amount = Double.parseDouble(row.getOrDefault(F_AMOUNT, ""));
   } catch (IllegalArgumentException ex) {
    // A stake is never deleted, however unreadable: it is kept under its
    // original entry name and counted in the log below.
    unreadable.put(e.getKey(), new LinkedHashMap<>(row));
    continue;
   }
   // Rejects zero, negative and NaN amounts (every comparison with NaN is false) as well as
   // infinities.
   if (!(amount > 0.0) || Double.isInfinite(amount)) {
    unreadable.put(e.getKey(), new LinkedHashMap<>(row));
    continue;
   }
   // A missing name, side or time gets a default instead of rejecting the stake; a creation time
   // of 0 sorts the game as the oldest.
   Game game = new Game(id, creator, row.getOrDefault(F_CREATOR_NAME, "?"), amount,
    Side.fromStored(row.get(F_SIDE)), number(row.get(F_CREATED), 0L));
   games.put(id, game);
   countByCreator.merge(creator, 1, Integer::sum);
   nextId = Math.max(nextId, id + 1L);
  }
  // An unreadable row's id is taken too: a new game under it would overwrite the kept row.
  for (String key : unreadable.keySet()) nextId = Math.max(nextId, number(key, 0L) + 1L);
  nextId = Math.max(nextId, storedNext);

  // Stats entries whose key is not a uuid are skipped and counted.
  int badStats = 0;
  for (Map.Entry<String, Map<String, String>> e : storage.readAll(NS_STATS).entrySet()) {
   Map<String, String> row = e.getValue();
   UUID uuid;
   try {
    uuid = UUID.fromString(e.getKey());
   } catch (IllegalArgumentException ex) {
    badStats++;
    continue;
   }
   // Counters fall back to zero when missing or malformed; wins and losses are parsed as long and
   // then cast to int.
   stats.put(uuid, new PlayerStats(
    row.getOrDefault(F_NAME, "?"),
    (int) number(row.get(F_WINS), 0L),
    (int) number(row.get(F_LOSSES), 0L),
    decimal(row.get(F_PROFIT), 0.0)));
  }
  // Report the kept unreadable games and the skipped stats entries.
  plugin.getLogger().info("Loaded " + games.size() + " open games and the records of "
   + stats.size() + " players"
   + (unreadable.isEmpty() ? "" : " (" + unreadable.size()
    + " unreadable games - kept untouched, not deleted)")
   + (badStats > 0 ? " (" + badStats + " unreadable stats entries skipped)" : "") + ".");
  if (!unreadable.isEmpty()) {
   plugin.getLogger().warning("Those game entries stay in the data store and are "
    + "never deleted - each of them is a stake a player already paid. Look at "
    + "them in data/coinflip-games and refund by hand if needed.");
  }
 }

 private static long number(String text, long def) {
  // Returns def for null, empty or unparseable text and trims before parsing, e.g. " 42 " gives 42
  // and "  " gives def.
  if (text == null || text.isEmpty()) return def;
  try {
   return Long.parseLong(text.trim());
  } catch (NumberFormatException e) {
   return def;
  }
 }

 private static double decimal(String text, double def) {
  // Same rules as number, for doubles, e.g. "1.5e3" gives 1500.0.
  if (text == null || text.isEmpty()) return def;
  try {
   return Double.parseDouble(text.trim());
  } catch (NumberFormatException e) {
   return def;
  }
 }

 // ---- persistence ----
 void save(boolean full, boolean sync) {
  Map<String, Map<String, String>> gameRows;
  Map<String, Map<String, String>> statRows;
  Map<String, String> meta;
  List<String> removals;
  synchronized (this) {
   // The dirty sets were cleared before the failed write ran, so only a full save brings storage
   // back in step.
   if (writeFailed) full = true;
   // When nothing changed and no full save was asked for, storage is not touched.
   if (!full && changedGames.isEmpty() && removedGames.isEmpty() && changedStats.isEmpty()) return;
   gameRows = new LinkedHashMap<>();
   for (long id : full ? games.keySet() : changedGames) {
    Game g = games.get(id);
    if (g == null) continue;
    Map<String, String> row = new LinkedHashMap<>();
    row.put(F_CREATOR, g.creator().toString());
    row.put(F_CREATOR_NAME, g.creatorName());
    row.put(F_AMOUNT, String.valueOf(g.amount()));
    row.put(F_SIDE, g.side().name());
    row.put(F_CREATED, String.valueOf(g.createdAt()));
    gameRows.put(String.valueOf(g.id()), row);
   }
   // On a full save, rows that never loaded are written back with their
   // original entry name and content.
   if (full) unreadable.forEach((id, row) -> gameRows.put(id, new LinkedHashMap<>(row)));
   statRows = new LinkedHashMap<>();
   for (UUID uuid : full ? stats.keySet() : changedStats) {
    PlayerStats s = stats.get(uuid);
    if (s == null) continue;
    Map<String, String> row = new LinkedHashMap<>();
    row.put(F_NAME, s.name);
    row.put(F_WINS, String.valueOf(s.wins));
    row.put(F_LOSSES, String.valueOf(s.losses));
    row.put(F_PROFIT, String.valueOf(s.profit));
    statRows.put(uuid.toString(), row);
   }
   // nextId is written on every save, so the counter persists even when a save only deletes games.
   meta = new LinkedHashMap<>();
   meta.put(NEXT_ID, String.valueOf(nextId));
   // The dirty sets are cleared here, before the write runs, so changes made during the write
   // collect for the next save.
   removals = new ArrayList<>(removedGames);
   removedGames.clear();
   changedGames.clear();
   changedStats.clear();
  }
  boolean whole = full;
  Runnable write = () -> write(gameRows, removals, statRows, meta, whole);
  // The sync path runs on the caller's thread; shutdown uses it after the writer has stopped.
  if (sync) {
   write.run();
  } else {
   try {
    writer.execute(write);
   } catch (RejectedExecutionException ex) {
    // Once the writer is shut down it refuses new tasks; flagging the failure makes the next save
    // a full one.
    writeFailed = true;
   }
  }
 }

 private void write(Map<String, Map<String, String>> gameRows, List<String> removals,
   Map<String, Map<String, String>> statRows, Map<String, String> meta, boolean full) {
  try {
   // Deletes run before writes, so an id found in both lists ends with its row still present.
   for (String id : removals) storage.delete(NS_GAMES, id);
   for (Map.Entry<String, Map<String, String>> e : gameRows.entrySet()) {
    storage.write(NS_GAMES, e.getKey(), e.getValue());
   }
   for (Map.Entry<String, Map<String, String>> e : statRows.entrySet()) {
    storage.write(NS_STATS, e.getKey(), e.getValue());
   }
   storage.write(NS_META, META_KEY, meta);
   storage.flush();
   // The flag clears only after a full batch, flush included, has succeeded: a later incremental
   // one does not hold the rows of the failed batch.
   if (full) writeFailed = false;
  } catch (RuntimeException e) {
   writeFailed = true;
   // A full save only writes rows, so the deletes go back into the queue, but not for a game that
   // was put back since.
   synchronized (this) {
    for (String id : removals) if (!games.containsKey(Long.parseLong(id))) removedGames.add(id);
   }
   plugin.getLogger().log(Level.SEVERE, "Could not save coinflip data - will retry on the next save", e);
  }
 }

 void shutdown() {
  // From here the writer accepts no new tasks, but writes already queued still run.
  writer.shutdown();
  try {
   // The final save and close must not run beside an unfinished write, so the wait goes on.
   while (!writer.awaitTermination(10L, TimeUnit.SECONDS)) {
    plugin.getLogger().warning("A pending coinflip save did not finish within 10s - still waiting.");
   }
  } catch (InterruptedException e) {
   Thread.currentThread().interrupt();
  }
  // Final full write on this thread, then close the store.
  save(true, true);
  storage.close();
 }

 /** Human readable game summary. */
 static String describe(Game g) {
  // E.g. "#12 by <creatorName>, <formatted amount> on heads"; the side name is lowercased with
  // Locale.ROOT so the text does not depend on the server locale.
  return "#" + g.id() + " by " + g.creatorName() + ", "
   + EconomyHook.format(g.amount()) + " on " + g.side().name().toLowerCase(Locale.ROOT);
 }
}
