package net.beltaza.coinflip;

import java.util.UUID;

/** One open wager. */
record Game(long id, UUID creator, String creatorName, double amount, Side side, long createdAt) {
}
