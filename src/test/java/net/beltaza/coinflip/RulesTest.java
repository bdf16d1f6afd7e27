/*
 * The rules and error paths the jobs rest on, driven through the stand-in server like the jobs.
 */
package net.beltaza.coinflip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks the rules and error paths under the jobs with the same Host set-up as JobsTest. Some
 * tests seed files before the start through Host.write, and some edit the settings during a run
 * and reload them. Together they cover how typed stakes are read and limited, what happens without
 * an economy or permission, and how a failed start, a refused deposit and a failed write leave
 * games and stored data. They also cover start-time refunds, language fallback, muted
 * announcements and menu paging.
 */
class RulesTest {
    /**
     * Path of the stored open games inside the plugin folder, both seeded by tests before a start
     * and read after one.
     */
    private static final String GAMES = "data/coinflip-games.yml";

    @TempDir
    Path dir;

    @Test
    void amountsAndSidesAreParsedFlooredAndLimited() throws Exception {
        try (Host host = new Host(dir)) {
            // The tails side is renamed so that the typed side can be matched against the new
            // name, zahl.
            host.edit("lang/EN/settings.yml", "tails: \"&bTails\"", "tails: \"&bZahl\"");
            // Bob joins with a balance of only 150.
            host.run("/skcoinflip reload", "join Alice", "join Bob 150");
            // Neither zero nor exponent notation counts as an amount.
            for (String typed : List.of("0", "1e3")) {
                assertTrue(host.run("Alice /coinflip " + typed).contains(typed + " is no amount."), typed);
            }
            assertTrue(host.run("Alice /coinflip 100 edge").contains("edge is no side"));
            // 99.9 is floored to 99, which is below the minimum of 100.
            assertTrue(host.run("Alice /coinflip 99.9").contains("The smallest stake is 100."));
            assertTrue(host.run("Alice /coinflip 1000001").contains("The largest stake is 1,000,000."));
            assertTrue(host.run("Bob /coinflip 200").contains("You need 200 but have 150."));
            // 100.9 is floored to 100, and zahl is read as the renamed tails side.
            assertTrue(host.run("Alice /coinflip 100.9 zahl").contains("You posted 100 on §bZahl"));
            // The default limit is one open game per player, and Alice already has one.
            assertTrue(host.run("Alice /coinflip 100").contains("You already have 1 open games."));
            assertTrue(host.run("/coinflip 100").contains("Only players can do that."));
        }
    }

    @Test
    void withoutEconomyOrPermissionCommandsRefuse() throws Exception {
        // No economy is given to this server, but PlaceholderAPI is.
        try (Host host = new Host(dir, false, true)) {
            assertTrue(host.run().contains("No Vault economy found"));
            host.run("join Alice");
            for (String command : List.of("/coinflip 100", "/coinflip cancel")) {
                // Both posting and cancelling need the economy.
                assertTrue(host.run("Alice " + command).contains("No economy is installed"), command);
            }
            // The use permission is moved to a node Alice does not hold.
            host.edit("lang/EN/settings.yml", "use: skcoinflip.use", "use: skcoinflip.vip");
            assertTrue(host.run("/skcoinflip reload", "Alice /coinflip").contains("You may not do that."));
        }
    }

    @Test
    void aStartThatFailsDisablesThePluginAndLeavesTheDataAlone() throws Exception {
        // A games file with broken YAML makes the start fail.
        Host.write(dir, GAMES, "'1': [broken\n");
        try (Host host = new Host(dir)) {
            String out = host.run("join Alice", "Alice /coinflip");
            assertTrue(out.contains("Startup failed"), out);
            assertFalse(out.contains("is up."), out);
            assertTrue(out.contains("plugin is disabled"), out);
        }
        // The broken file is left byte for byte, so no stop-time save has overwritten stored data.
        assertEquals("'1': [broken\n", Files.readString(Host.file(dir, GAMES)));
    }

    @Test
    void taxIsTakenOnceFromThePotAndAZeroPayoutStillSettles() throws Exception {
        try (Host host = new Host(dir)) {
            // With the animation off, the result comes at once, so no waits are needed for it.
            host.edit("lang/EN/settings.yml", "animation:\n  # Show the flip in a menu before the result; false gives the result at once.\n  enabled: true",
                    "animation:\n  enabled: false");
            host.edit("lang/EN/settings.yml", "percent: 5", "percent: 10");
            host.run("/skcoinflip reload", "join Alice", "join Bob");
            // At 10%, a pot of 2000 gives a tax of 200, taken once, leaving 1,800.
            assertTrue(host.run("Alice /coinflip 1000").contains("the winner gets 1,800 (tax 200)"));
            String out = host.run("Bob /coinflip", "wait 1", "click Bob 10", "balance Alice", "balance Bob");
            // Whoever wins ends at 10000 - 1000 + 1800 = 10800, the loser at 9000, so both
            // balances must appear.
            assertTrue(out.contains("balance 10800.0") && out.contains("balance 9000.0"), out);
            // At 100% nothing is paid out, so an economy refusing every deposit cannot call it off.
            host.edit("lang/EN/settings.yml", "percent: 10", "percent: 100");
            // limit 1 means any deposit is refused, and at 100% tax the payout is 0.
            out = host.run("/skcoinflip reload", "limit 1", "Alice /coinflip 1000", "Bob /coinflip", "wait 1", "click Bob 10");
            assertTrue(out.contains("The coin shows"), out);
            assertFalse(out.contains("called off"), out);
        }
    }

    @Test
    void aStakeIsNeverLostWhenTheEconomyRefusesARefund() throws Exception {
        try (Host host = new Host(dir)) {
            // Bob has 5000 and Alice 9900 after staking. With a ceiling of 5050 the 100 refund
            // would take Alice to 10000, so it is refused.
            host.run("join Alice", "join Bob 5000", "Alice /coinflip 100", "limit 5050");
            assertTrue(host.run("Alice /coinflip cancel")
                    .contains("could not be paid back (Balance limit of 5050.0 reached) - the game stays open."));
            // Called off: the challenger gets his stake back, the creator's refusal keeps the game open.
            String out = host.run("Bob /coinflip", "wait 1", "click Bob 10", "wait 2", "balance Bob");
            assertTrue(out.contains("[Bob] §6Coinflip §8» §7§cThe game of 100 was called off"), out);
            assertFalse(out.contains("[Alice] §6Coinflip §8» §7§cThe game of 100 was called off"), out);
            assertTrue(out.contains("balance 5000.0"), out);
            // Alice's game is still open after her refund was refused.
            assertTrue(host.run("papi Alice %skcoinflip_games%").contains("[Alice] 1"));
            // A refund refused at stop keeps the game in storage.
            host.close();
            assertTrue(host.run().contains("Could not refund #1 by Alice"));
            // The game whose refund failed at stop stays in the file.
            assertTrue(host.read(GAMES).contains("creator-name: Alice"));
        }
    }

    @Test
    void unreadableGamesAreKeptAndNewIdsStayAboveEveryStoredOne() throws Exception {
        // Builds Alice's id the way Bukkit does for offline-mode players, from the name after
        // "OfflinePlayer:".
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        Host.write(dir, GAMES, "'3':\n  creator: " + alice + "\n  creator-name: Alice\n  amount: '100.0'\n"
                + "  side: TAILS\n  created-at: '1'\n'9':\n  creator: " + alice + "\n  amount: lots\n");
        // The stored next id of 5 is below the highest stored game, 9.
        Host.write(dir, "data/coinflip-meta.yml", "state:\n  next-id: '5'\n");
        try (Host host = new Host(dir)) {
            String out = host.run("join Bob", "Bob /coinflip 100");
            assertTrue(out.contains("Loaded 1 open games and the records of 0 players (1 unreadable games"), out);
            // The new id goes above every stored one, including the unreadable 9, so it is 10.
            assertTrue(out.contains("Posted #10 by Bob"), out);
        }
        // The unreadable game is still in the file after the stop.
        assertTrue(Files.readString(Host.file(dir, GAMES)).contains("amount: lots"));
    }

    @Test
    void savesWriteOnlyWhatChangedAndEverythingAfterAFailedWrite() throws Exception {
        try (Host host = new Host(dir)) {
            host.run("join Alice", "join Bob", "join Carol", "Alice /coinflip 100", "Bob /coinflip 200");
            host.await(GAMES, "creator-name: Bob");
            // Alice's entry is renamed on disk behind the plugin's back.
            host.edit(GAMES, "creator-name: Alice", "creator-name: Alicia");
            host.run("Carol /coinflip 300");
            // Carol's post saves the file, yet Alicia stays: only the entries that changed are
            // written.
            assertTrue(host.await(GAMES, "creator-name: Carol").contains("creator-name: Alicia"));
            // The stats file cannot be written while a folder stands in its place.
            Files.createDirectories(host.file("data/coinflip-stats.yml"));
            String out = host.run("Bob /coinflip", "wait 1", "click Bob 10");
            // The failed save is reported on the plugin's thread, so the output is polled for up
            // to 100 × 50 ms.
            for (int i = 0; i < 100 && !out.contains("Could not save coinflip data"); i++) {
                Thread.sleep(50);
                out += host.run();
            }
            assertTrue(out.contains("Could not save coinflip data"), out);
            Files.delete(host.file("data/coinflip-stats.yml"));
            host.run("Bob /coinflip cancel");
            // After the failed write, the next save writes every entry, so Alice's name is
            // restored from memory.
            host.await(GAMES, "creator-name: Alice\n");
            // The stats of the flip played during the failure, Bob against Carol, reach the file
            // on that later save.
            assertTrue(host.await("data/coinflip-stats.yml", "name: Carol").contains("name: Bob"));
        }
    }

    @Test
    void leftOverGamesAreRefundedOnStartWhenSet() throws Exception {
        // Never stopped, so the game is still held when the next start reads it.
        Host crashed = new Host(dir);
        crashed.run("join Alice", "Alice /coinflip 100");
        crashed.await(GAMES, "creator-name: Alice");
        // The setting is changed on disk before the second start reads it.
        crashed.edit("lang/EN/settings.yml", "refund-on-restart: false", "refund-on-restart: true");
        try (Host host = new Host(dir)) {
            String out = host.run("balance Alice");
            assertTrue(out.contains("Refunded 1 of 1 open games (left over from the last run"), out);
            // The balance expected is the refunded 100 alone, as Alice has not joined this run.
            assertTrue(out.contains("balance 100.0"), out);
        }
    }

    @Test
    void aBrokenFileIsNeverWrittenAndAnUnknownLanguageFallsBackToEnglish() throws Exception {
        // The language is set to DE, and the DE settings file holds broken YAML.
        Host.write(dir, "config.yml", "language: DE\n");
        Host.write(dir, "lang/DE/settings.yml", "prefix: [broken\n");
        try (Host host = new Host(dir)) {
            String out = host.run("join Alice", "Alice /coinflip 100");
            // The missing translation is reported exactly once: splitting around it gives two
            // pieces.
            assertEquals(2, out.split("No DE translation shipped").length, out);
            assertTrue(out.contains("lang/DE/settings.yml has a YAML error and was NOT loaded"), out);
            // Posting still works, because the settings fall back to English.
            assertTrue(out.contains("You posted 100"), out);
            // The DE menu file is seeded with the English text.
            assertTrue(host.read("lang/DE/menu-coinflip.yml").contains("Coinflips"));
        }
        // The broken DE file is never overwritten.
        assertEquals("prefix: [broken\n", Files.readString(Host.file(dir, "lang/DE/settings.yml")));
    }

    @Test
    void theToggleBeatsTheMutePermissionAndSmallWinsAreNotAnnounced() {
        try (Host host = new Host(dir)) {
            // Carol and Dave both hold the mute permission, and Dave then uses the toggle.
            host.run("join Alice", "join Bob", "join Carol", "join Dave", "perm Carol skcoinflip.mute",
                    "perm Dave skcoinflip.mute", "Dave /coinflip notifications");
            String out = host.run("Alice /coinflip 1000", "Bob /coinflip", "wait 1", "click Bob 10", "wait 120");
            assertTrue(out.contains("[Dave] §6Coinflip §8» §7§e"), out);
            // Dave's toggle lets him hear the announcement despite the mute; Carol hears nothing.
            assertFalse(out.contains("[Carol]"), out);
            out = host.run("Alice /coinflip 999", "Bob /coinflip", "wait 1", "click Bob 10", "wait 120");
            assertTrue(out.contains("The coin shows"), out);
            // A 999 game still gives its result but is not announced, while the 1000 game above
            // was.
            assertFalse(out.contains("[Dave]"), out);
        }
    }

    @Test
    void theMenuPagesAndHidesNextAndPreviousAtTheEnds() throws Exception {
        try (Host host = new Host(dir)) {
            // The per-player limit is raised so that one player can fill more than one page.
            host.edit("lang/EN/settings.yml", "max-open-per-player: 1", "max-open-per-player: 30");
            host.run("/skcoinflip reload", "join Alice", "join Bob");
            for (int stake = 101; stake <= 122; stake++) {
                host.run("Alice /coinflip " + stake);
            }
            String first = host.run("Bob /coinflip", "wait 1", "look Bob");
            // 22 games, stakes 101 to 122, fill two pages.
            assertTrue(first.contains("(1/2) §8- 22 open"), first);
            // Newest first: page 1 opens with the last stake posted, 122.
            assertTrue(first.contains("10 PLAYER_HEAD \"§eAlice\" lore [§7Stake: §e122 "), first);
            // Page 1 shows only the next arrow in slot 53, not the previous one in slot 45.
            assertTrue(first.contains("53 ARROW") && !first.contains("45 ARROW"), first);
            String second = host.run("click Bob 53", "look Bob");
            assertTrue(second.contains("(2/2) §8- 22 open"), second);
            // Page 2 opens with the first stake posted, 101, and shows only the previous arrow.
            assertTrue(second.contains("10 PLAYER_HEAD \"§eAlice\" lore [§7Stake: §e101 "), second);
            assertTrue(second.contains("45 ARROW") && !second.contains("53 ARROW"), second);
            assertTrue(host.run("click Bob 45", "look Bob").contains("(1/2)"));
        }
    }
}
