/*
 * Plays a coin flip for one participant. A timer switches every coin slot between the heads and
 * tails items once per stepTicks, starting on the side the viewer bet on, and after animationTicks
 * it shows the won or lost item instead. Each timer step moves onto the viewer's entity scheduler
 * before tick runs. Landing, closing mid-flip and the close event all end in finish, whose flag
 * lets onFinish run only once.
 */
package net.beltaza.coinflip;

import java.util.List;
import java.util.Map;

import net.beltaza.coinflip.lib.gui.ItemSpec;
import net.beltaza.coinflip.lib.gui.Menu;
import net.beltaza.coinflip.lib.gui.MenuConfig;
import net.beltaza.coinflip.lib.platform.Scheduler;
import net.beltaza.coinflip.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * The coin flip animation shown to one participant. onFinish runs exactly once,
 * when the coin lands or the window is closed.
 */
final class FlipMenu extends Menu {
 private final CoinflipPlugin plugin;
 private final MenuConfig config;
 private final Outcome outcome;
 private final Runnable onFinish;
 /**
  * Slots whose configured action is "coin"; all of them show the same face.
  */
 private final List<Integer> coinSlots;

 /**
  * Placeholders from the outcome as seen by this viewer, computed once because the outcome does
  * not change.
  */
 private final Map<String, String> values;
 private final long totalTicks;
 private final long stepTicks;

 private Scheduler.Task ticker;
 private long elapsed;
 private boolean showingHeads = true;
 private boolean landed;
 private boolean finished;

 FlipMenu(Player viewer, CoinflipPlugin plugin, Outcome outcome, Runnable onFinish) {
  super(viewer);
  this.plugin = plugin;
  this.config = plugin.flipMenuConfig();
  this.outcome = outcome;
  this.onFinish = onFinish;
  this.coinSlots = config.slotsOfAction("coin");
  this.values = outcome.values(plugin, viewer.getUniqueId());
  Settings settings = plugin.settings();
  this.totalTicks = settings.animationTicks;
  this.stepTicks = settings.stepTicks;
  this.showingHeads = outcome.sideOf(viewer.getUniqueId()) == Side.HEADS;
 }

 @Override
 protected String title() {
  return Text.apply(config.title(), values);
 }

 @Override
 protected int rows() {
  return config.rows();
 }

 @Override
 protected void draw() {
  config.render(getInventory(), values);
  String face;
  if (landed) {
   face = outcome.wonBy(viewer.getUniqueId()) ? "won" : "lost";
  } else {
   face = showingHeads ? "heads" : "tails";
  }
  ItemSpec item = config.item(face);
  for (int slot : coinSlots) {
   // Built again for each slot so every slot gets its own stack; a missing or air item leaves the
   // slot empty.
   ItemStack stack = item == null ? null : item.build(values);
   getInventory().setItem(slot, stack == null || stack.getType().isAir() ? null : stack);
  }
 }

 @Override
 public void open() {
  super.open();
  plugin.cue(viewer, "flip");
  // Each step runs on the viewer's entity scheduler.
  ticker = Scheduler.timer(plugin, () -> Scheduler.atEntity(plugin, viewer, this::tick),
   stepTicks, stepTicks);
 }

 private void tick() {
  // A step queued before stopTicker can still run afterwards; the null check makes it do nothing.
  if (ticker == null) return;
  if (!zeigtDieses()) { // closed mid-flip: stop and finish
   stopTicker();
   finish();
   return;
  }
  // E.g. totalTicks 60 with stepTicks 5: steps 1 to 11 flip the face, and step 12 reaches 60 and
  // lands.
  elapsed += stepTicks;
  if (elapsed >= totalTicks) {
   stopTicker();
   landed = true;
   // landed is set before refresh so draw shows won or lost; finish runs before the close, so the
   // later onClose finds finished already set.
   refresh();
   finish();
   scheduleClose();
   return;
  }
  showingHeads = !showingHeads;
  refresh();
  plugin.cue(viewer, "flip");
 }

 // The result shows for a while, then the window closes itself.
 private void scheduleClose() {
  long delay = plugin.settings().resultTicks;
  // A resultTicks of zero or less leaves the window open until the player closes it.
  if (delay <= 0) return;
  Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, viewer, () -> {
   // Closes only if this menu is still on screen, so a window opened in the meantime stays open.
   if (zeigtDieses()) viewer.closeInventory();
  }), delay);
 }

 @Override
 protected void onClose(InventoryCloseEvent event) {
  stopTicker();
  finish();
 }

 private void stopTicker() {
  if (ticker != null) {
   ticker.cancel();
   ticker = null;
  }
 }

 private void finish() {
  if (finished) return;
  finished = true;
  onFinish.run();
 }

 @Override
 protected void onClick(InventoryClickEvent event) {
 }

 private boolean zeigtDieses() {
  // True only while the viewer is online and the top inventory's holder is this very menu
  // instance.
  InventoryView view = viewer.isOnline() ? viewer.getOpenInventory() : null;
  return view != null && view.getTopInventory().getHolder() == this;
 }
}
