/*
 * Coin faces with a uniform random pick, a lenient parser for player input and a forgiving reader
 * for stored values.
 */
package net.beltaza.coinflip;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.beltaza.coinflip.lib.text.Text;

/** One face of the coin. */
enum Side {
    HEADS,
    TAILS;

    Side other() {
        return this == HEADS ? TAILS : HEADS;
    }

    static Side random() {
        return ThreadLocalRandom.current().nextBoolean() ? HEADS : TAILS;
    }

    /**
     * Parses a user-supplied side, or returns {@code null}. Accepts the English names and the
     * configurable display names.
     */
    static Side parse(String raw, Settings settings) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) {
            return null;
        }
        // The fixed English forms are checked first; only input matching none of them reaches the
        // display-name check.
        switch (s) {
            case "heads", "head", "h" -> {
                return HEADS;
            }
            case "tails", "tail", "t" -> {
                return TAILS;
            }
        }
        if (settings != null) {
            // Display names pass through Text.strip, then are trimmed and lower-cased, so they
            // compare against the already normalised input; a null settings skips this step.
            if (s.equals(Text.strip(settings.sideHeads).trim().toLowerCase(Locale.ROOT))) {
                return HEADS;
            }
            if (s.equals(Text.strip(settings.sideTails).trim().toLowerCase(Locale.ROOT))) {
                return TAILS;
            }
        }
        return null;
    }

    static Side fromStored(String s) {
        // Anything other than TAILS, ignoring case and surrounding spaces, reads as HEADS,
        // including null.
        return s != null && s.trim().equalsIgnoreCase("TAILS") ? TAILS : HEADS;
    }
}
