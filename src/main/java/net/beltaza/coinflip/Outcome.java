/*
 * Holds one resolved flip: the game, who challenged it, the side that came up, whether the creator
 * won, and the payout and tax. Winner and loser, with their names, are all picked from creatorWon.
 * values turns these into the placeholder map used for result displays, including entries relative
 * to a viewer.
 */
package net.beltaza.coinflip;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The resolved result of one flip. */
record Outcome(Game game, UUID challenger, String challengerName,
  Side result, boolean creatorWon, double payout, double tax) {

 UUID winner() {
  return creatorWon ? game.creator() : challenger;
 }

 UUID loser() {
  return creatorWon ? challenger : game.creator();
 }

 String winnerName() {
  return creatorWon ? game.creatorName() : challengerName;
 }

 String loserName() {
  return creatorWon ? challengerName : game.creatorName();
 }

 boolean wonBy(UUID who) {
  return winner().equals(who);
 }

 /** The side a participant had on this flip. */
 Side sideOf(UUID who) {
  // Anyone who is not the creator, null included, gets the opposite side, which is the
  // challenger's.
  return game.creator().equals(who) ? game.side() : game.side().other();
 }

 /** The result placeholders, seen from the given participant (may be null). */
 Map<String, String> values(CoinflipPlugin plugin, UUID viewer) {
  Map<String, String> vars = new HashMap<>();
  vars.put("amount", plugin.money(game.amount()));
  vars.put("pot", plugin.money(game.amount() * 2.0));
  vars.put("payout", plugin.money(payout));
  vars.put("tax", plugin.money(tax));
  vars.put("winner", winnerName());
  vars.put("loser", loserName());
  vars.put("side", plugin.sideName(result));
  vars.put("creator", game.creatorName());
  vars.put("challenger", challengerName);
  vars.put("creator_side", plugin.sideName(game.side()));
  vars.put("challenger_side", plugin.sideName(game.side().other()));
  // With no viewer, the viewer-relative keys are still put as empty strings, so every key is
  // always present.
  if (viewer != null) {
   boolean creator = game.creator().equals(viewer);
   vars.put("player", creator ? game.creatorName() : challengerName);
   vars.put("opponent", creator ? challengerName : game.creatorName());
   vars.put("your_side", plugin.sideName(sideOf(viewer)));
  } else {
   vars.put("player", "");
   vars.put("opponent", "");
   vars.put("your_side", "");
  }
  return vars;
 }
}
