/*
 * Mutable per-player tally of wins, losses and profit; games() derives the total played, and
 * copy() returns a separate object holding the same four values.
 */
package net.beltaza.coinflip;

/** Running record of one player. */
final class PlayerStats {
    String name;
    int wins, losses;
    double profit;

    PlayerStats(String name, int wins, int losses, double profit) {
        this.name = name;
        this.wins = wins;
        this.losses = losses;
        this.profit = profit;
    }

    int games() {
        return wins + losses;
    }

    PlayerStats copy() {
        return new PlayerStats(name, wins, losses, profit);
    }
}
