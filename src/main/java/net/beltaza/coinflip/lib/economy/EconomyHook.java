/*
 * Money through Vault. The Economy provider is looked up in the server's services manager and, as
 * long as none is found, looked up again on every use, so an economy plugin that comes up later is
 * still taken. Bookings say whether they went through, were refused by the economy (with its
 * reason), found the payer short of money, or found no economy at all. Amounts are shown with
 * thousands grouped by commas and read back from plain decimal text only.
 */
package net.beltaza.coinflip.lib.economy;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The plugin's way to Vault. */
public final class EconomyHook {

    /** How a booking ended. */
    public enum Outcome {
        DONE,
        /** The economy said no; its reason is in the booking. */
        REFUSED,
        /** A debit larger than the balance; nothing was asked of the economy. */
        NOT_ENOUGH_MONEY,
        NO_ECONOMY
    }

    /** One booking's result; {@code reason} is the economy's own word, or null. */
    public record Booking(Outcome outcome, String reason) {
        public boolean done() {
            return outcome == Outcome.DONE;
        }

        public boolean refused() {
            return outcome == Outcome.REFUSED;
        }
    }

    // Digits with an optional fraction and nothing else: no exponent, no NaN, no hex.
    private static final Pattern PLAIN = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

    private final Plugin plugin;
    private volatile Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    public void hook() {
        economy = plugin.getServer().getServicesManager().load(Economy.class);
    }

    /** Whether an economy is there; while none is hooked, it looks again. */
    public boolean available() {
        if (economy == null) {
            hook();
        }
        return economy != null;
    }

    public Booking debit(Player player, double amount) {
        if (!available()) {
            return new Booking(Outcome.NO_ECONOMY, null);
        }
        if (economy.getBalance(player) < amount) {
            return new Booking(Outcome.NOT_ENOUGH_MONEY, null);
        }
        return booked(economy.withdrawPlayer(player, amount));
    }

    public Booking credit(OfflinePlayer player, double amount) {
        if (!available()) {
            return new Booking(Outcome.NO_ECONOMY, null);
        }
        return booked(economy.depositPlayer(player, amount));
    }

    /** True only when the money arrived. */
    public boolean deposit(OfflinePlayer player, double amount) {
        return credit(player, amount).done();
    }

    public double balance(OfflinePlayer player) {
        return available() ? economy.getBalance(player) : 0.0;
    }

    private static Booking booked(EconomyResponse response) {
        return response.transactionSuccess()
                ? new Booking(Outcome.DONE, null)
                : new Booking(Outcome.REFUSED, response.errorMessage);
    }

    /** 1,000 or 2.5 - commas group thousands, at most two decimals. */
    public static String format(double amount) {
        // A new DecimalFormat per call: it is not thread-safe.
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(amount);
    }

    /** A typed amount; anything but plain decimal text gives NaN, which every caller rejects. */
    public static double parseAmount(String text) {
        String plain = text == null ? "" : text.trim();
        return PLAIN.matcher(plain).matches() ? Double.parseDouble(plain) : Double.NaN;
    }
}
