/*
 * One test per job of the plugin, each driven through the stand-in server's console with the
 * packed plugin jar loaded from its plugin.yml.
 */
package net.beltaza.coinflip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks every job of the coinflip plugin end to end. Each test builds a Host over a fresh
 * temporary folder; the Host copies the built plugin jar in, starts a server, feeds it console
 * lines and returns only the text printed since its previous run call, so each assertion sees just
 * the output of its own lines. Saved files are polled with Host.await, because saves finish on the
 * plugin's own thread. The crash test builds a Host it never closes, so the next Host over the
 * same folder finds games still held and stakes never refunded.
 */
class JobsTest {
    /**
     * JUnit hands each test a new empty folder, so every Host starts with no plugin files and no
     * saved data.
     */
    @TempDir
    Path dir;

    @Test
    void startSeedsTheFilesBindsTheCommandsAndReports() {
        try (Host host = new Host(dir)) {
            // A run with no lines returns everything printed since the start, which here is the
            // whole startup log.
            String log = host.run();
            assertTrue(log.contains("[SKCoinflip] SKCoinflip v1.0.0 is up."), log);
            assertTrue(log.contains("PlaceholderAPI hooked"), log);
            // These three files do not exist before the start, so finding them proves the plugin
            // seeds them in an empty folder.
            for (String file : new String[] {"config.yml", "lang/EN/settings.yml", "lang/EN/menu-coinflip.yml"}) {
                assertTrue(Files.isRegularFile(host.file(file)), file);
            }
        }
    }

    @Test
    void postingTakesTheStakeListsAndSavesTheGame() throws Exception {
        try (Host host = new Host(dir)) {
            // At the default 5% tax a 250 stake makes a pot of 500; 5% of it is 25, so the winner
            // gets 475.
            String out = host.run("join Alice", "Alice /coinflip 250 tails");
            assertTrue(out.contains("You posted 250 on"), out);
            assertTrue(out.contains("the winner gets 475 (tax 25)"), out);
            assertTrue(out.contains("[Alice] sound entity.experience_orb.pickup"), out);
            // The stake leaves the balance at posting time, 10000 - 250 = 9750, not when the game
            // is played.
            assertTrue(host.run("balance Alice").contains("balance 9750.0"));
            // The amount is stored as a quoted string, and the side keeps the TAILS the player
            // typed.
            assertTrue(host.await("data/coinflip-games.yml", "amount: '250.0'").contains("side: TAILS"));
            // The games placeholder counts open games; Alice's is the only one here.
            assertTrue(host.run("papi Alice %skcoinflip_games%").contains("[Alice] 1"));
        }
    }

    @Test
    void theMenuListsGamesNewestFirstWithOwnGamesAndHeaders() throws Exception {
        try (Host host = new Host(dir)) {
            // Alice posts before Bob, so the newest-first order puts Bob in slot 10 and Alice in
            // slot 11.
            host.run("join Alice", "join Bob", "join Carol", "Alice /coinflip 100", "Bob /coinflip 300");
            String look = host.run("Carol /coinflip", "wait 1", "look Carol");
            // The title shows page 1 of 1 and the two open games.
            assertTrue(look.contains("look: §8Coinflips §7(1/1) §8- 2 open"), look);
            assertTrue(look.contains("10 PLAYER_HEAD \"§eBob\""), look);
            assertTrue(look.contains("head Bob"), look);
            assertTrue(look.contains("11 PLAYER_HEAD \"§eAlice\""), look);
            // Slot 47 holds the viewer's own summary, here Carol's.
            assertTrue(look.contains("47 BOOK \"§eCarol\""), look);
            assertTrue(look.contains("Stakes: §e100 §7to §e1,000,000"), look);
            // With only one page, neither slot 45 nor slot 53 may hold anything; the paging test
            // shows these are the previous and next arrows.
            assertFalse(look.contains("\n  45 ") || look.contains("\n  53 "), look);
            // The list keyword opens the same menu, and a player's own game is labelled as such
            // instead of with their name.
            assertTrue(host.run("Alice /coinflip list", "wait 1", "look Alice").contains("11 PLAYER_HEAD \"§aYour game\""));
            // Refreshed while open: a new game shows up without reopening.
            host.run("join Dave", "Dave /coinflip 500", "wait 210");
            // Carol never reopened her menu, so the third game can only come from a refresh during
            // the 210-tick wait.
            assertTrue(host.run("look Carol").contains("- 3 open"));
            host.edit("lang/EN/settings.yml", "show-player-skins: true", "show-player-skins: false");
            // With skins turned off, a game shows as a gold ingot instead of a player head.
            assertTrue(host.run("/skcoinflip reload", "Carol /coinflip", "wait 1", "look Carol").contains("10 GOLD_INGOT"));
            // A click on slot 0 and one on slot 60, past the last slot 53, must leave the menu
            // open with its filler pane intact.
            assertTrue(host.run("click Carol 0", "click Carol 60", "look Carol").contains("\n  0 GRAY_STAINED_GLASS_PANE"));
            // Slot 51 closes the menu.
            assertTrue(host.run("click Carol 51", "look Carol").contains("nothing open"));
        }
    }

    @Test
    void acceptingFlipsPaysTheWinnerRecordsAndAnnounces() {
        try (Host host = new Host(dir)) {
            // The menu must be open, after a wait, before the click on slot 10 can hit Alice's
            // game.
            host.run("join Alice", "join Bob", "join Carol", "Alice /coinflip 1000 heads", "Bob /coinflip", "wait 1");
            String out = host.run("click Bob 10", "wait 1", "look Bob");
            assertTrue(out.contains("look: §8Alice vs Bob"), out);
            // Slot 13 of the flip menu changes over time: iron block first, gold block after 5
            // more ticks, then emerald or redstone once the result is known.
            assertTrue(out.contains("13 IRON_BLOCK"), out);
            assertTrue(host.run("wait 5", "look Bob").contains("13 GOLD_BLOCK"));
            out += host.run("wait 40", "look Bob");
            assertTrue(out.contains("13 EMERALD_BLOCK") || out.contains("13 REDSTONE_BLOCK"), out);
            out += host.run("wait 70");
            // The coin is random, so the winner is read from whose result line is green (§a)
            // rather than fixed in advance.
            String winner = out.contains("[Alice] §6Coinflip §8» §7§aThe coin shows") ? "Alice" : "Bob";
            String loser = winner.equals("Alice") ? "Bob" : "Alice";
            assertTrue(out.contains("[" + winner + "] §6Coinflip §8» §7§aThe coin shows"), out);
            // A pot of 2 × 1000 = 2000 minus the 5% tax of 100 leaves 1,900 for the winner.
            assertTrue(out.contains("win 1,900!"), out);
            assertTrue(out.contains("[" + loser + "] §6Coinflip §8» §7§cThe coin shows"), out);
            // Carol did not play but still gets the announcement naming the winner.
            assertTrue(out.contains("[Carol] §6Coinflip §8» §7§e" + winner + " §7won §e1,900"), out);
            assertTrue(out.contains("[" + winner + "] sound entity.player.levelup"), out);
            // Winner: 10000 - 1000 + 1900 = 10900; loser: 10000 - 1000 = 9000.
            assertTrue(host.run("balance " + winner).contains("balance 10900.0"));
            assertTrue(host.run("balance " + loser).contains("balance 9000.0"));
            // The flip menu closes by itself once the game is settled.
            assertTrue(host.run("look Bob").contains("nothing open"));
            // The profit of 900 is the 1900 payout minus the 1000 stake.
            assertTrue(host.run("/coinflip stats " + winner).contains("1 won, 0 lost of 1, profit 900"));
        }
    }

    @Test
    void cancellingRefundsTheStake() {
        try (Host host = new Host(dir)) {
            host.run("join Alice", "Alice /coinflip 100");
            // remove is accepted as a word for cancel, and the full stake comes back, so the
            // balance returns to 10000.
            String out = host.run("Alice /coinflip remove");
            assertTrue(out.contains("Your game of 100 on §eHeads §7was cancelled"), out);
            assertTrue(host.run("balance Alice").contains("balance 10000.0"));
            // With nothing left open, cancel answers instead of failing.
            assertTrue(host.run("Alice /coinflip cancel").contains("You have no open games."));
            // A click on your own game cancels it too.
            host.run("Alice /coinflip 100", "Alice /coinflip", "wait 1");
            // Slot 10 is Alice's own game, the only one open.
            assertTrue(host.run("click Alice 10").contains("was cancelled"));
            // The games count drops to 0 once the game is cancelled.
            assertTrue(host.run("papi Alice %skcoinflip_games%").contains("[Alice] 0"));
        }
    }

    @Test
    void statsOfSelfOnlineStoredUnknownAndConsole() {
        try (Host host = new Host(dir)) {
            // 200 ticks cover the whole flip animation before any stats are read.
            host.run("join Alice", "join Bob", "Alice /coinflip 100", "Bob /coinflip", "wait 1", "click Bob 10", "wait 200");
            assertTrue(host.run("Alice /coinflip stats").contains("§eAlice§7: "));
            assertTrue(host.run("Alice /coinflip stats Bob").contains("§eBob§7: "));
            host.run("quit Bob");
            // Bob has quit and the name is typed in lower case, so his record is found in storage
            // by a case-insensitive name.
            String stored = host.run("/coinflip stats bob");
            assertTrue(stored.contains("of 1, profit"), stored);
            assertTrue(stored.contains(", 0 open."), stored);
            // An unknown name gets a plain answer, not an empty record.
            assertTrue(host.run("/coinflip stats Zed").contains("Zed has never played."));
            // Without a name, stats needs a player, so the console is refused.
            assertTrue(host.run("/coinflip stats").contains("Only players can do that."));
        }
    }

    @Test
    void notificationsToggleAndLock() throws Exception {
        try (Host host = new Host(dir)) {
            host.run("join Alice");
            // notifications and notify each flip the same setting: the first turns announcements
            // off, the second turns them back on.
            assertTrue(host.run("Alice /coinflip notifications").contains("no longer hear"));
            assertTrue(host.run("Alice /coinflip notify").contains("hear coin flip announcements again"));
            host.edit("lang/EN/settings.yml", "player-toggle: true", "player-toggle: false");
            // With player-toggle false the toggle, here under its announcements name, is refused
            // after a reload.
            assertTrue(host.run("/skcoinflip reload", "Alice /coinflip announcements").contains("cannot be turned off"));
        }
    }

    @Test
    void helpSendsTheUsage() {
        try (Host host = new Host(dir)) {
            host.run("join Alice");
            assertTrue(host.run("Alice /coinflip help").contains("/coinflip <amount> [heads|tails]"));
            // The admin command without arguments prints its usage, with & colour codes turned
            // into §.
            assertTrue(host.run("/skcoinflip").contains("/skcoinflip reload &7".replace("&7", "§7")));
        }
    }

    @Test
    void tabCompletesKeywordsNamesSidesAndReloadForAdmins() {
        try (Host host = new Host(dir)) {
            host.run("join Alice", "join Bob");
            // The first argument offers the keywords and 100, the smallest stake.
            assertTrue(host.run("tab Alice /coinflip ").contains("tab: cancel, stats, notifications, 100"));
            assertTrue(host.run("tab Alice /coinflip stats B").contains("tab: Bob"));
            assertTrue(host.run("tab Alice /coinflip 100 t").contains("tab: tails"));
            // Without op Alice gets an empty completion for reload.
            assertTrue(host.run("tab Alice /skcoinflip r").contains("tab: \n"));
            assertTrue(host.run("op Alice", "tab Alice /skcoinflip r").contains("tab: reload"));
        }
    }

    @Test
    void reloadClosesMenusAndReadsTheFilesAgain() throws Exception {
        try (Host host = new Host(dir)) {
            host.run("join Alice", "join Bob", "op Bob", "Alice /coinflip", "wait 1");
            // Alice is not op, so the reload is refused; Bob, made op, runs it below.
            assertTrue(host.run("Alice /skcoinflip reload").contains("You may not do that."));
            host.edit("lang/EN/settings.yml", "min: 100", "min: 500");
            host.edit("lang/EN/menu-coinflip.yml", "&8Coinflips", "&8Flips");
            // A bad entry costs its slot, not the menu.
            host.edit("lang/EN/menu-coinflip.yml", "material: CLOCK", "material: NOPE");
            host.edit("lang/EN/menu-coinflip.yml", "material: IRON_BLOCK", "material: NOPE");
            String out = host.run("Bob /skcoinflip reload");
            assertTrue(out.contains("Settings and menus reloaded."), out);
            assertTrue(out.contains("] menu.symbols.R.material: 'NOPE' is no material"), out);
            assertTrue(out.contains("] flip.menu.items.tails.material: 'NOPE' is no material"), out);
            // A reload closes menus that were open, such as Alice's.
            assertTrue(host.run("look Alice").contains("nothing open"));
            // The new minimum of 500 applies without a restart.
            assertTrue(host.run("Alice /coinflip 200").contains("The smallest stake is 500."));
            String look = host.run("Alice /coinflip", "wait 1", "look Alice");
            // The title comes from the edited file, and slot 49 stays empty because its entry had
            // the bad material.
            assertTrue(look.contains("look: §8Flips") && !look.contains("\n  49 "), look);
        }
    }

    @Test
    void placeholdersAnswerThroughPlaceholderApi() {
        try (Host host = new Host(dir)) {
            // Carol posts after Alice, so slot 10 holds Carol's game and Bob's click on slot 11
            // plays Alice's.
            host.run("join Alice", "join Bob", "Alice /coinflip 100", "join Carol", "Carol /coinflip 200",
                    "Bob /coinflip", "wait 1", "click Bob 11", "wait 200");
            String out = host.run("papi Alice %skcoinflip_games% %skcoinflip_open% %skcoinflip_wins%"
                    + " %skcoinflip_losses% %skcoinflip_played% %skcoinflip_profit% %skcoinflip_nope%");
            // games is 1 for Carol's game still open, while Alice's own open count is 0. She
            // either wins 200 - 10 tax = 190, a profit of 90, or loses her 100; the unknown
            // placeholder comes back untouched.
            assertTrue(out.matches("(?s).*\\[Alice] 1 0 [01] [01] 1 (90|-100) %skcoinflip_nope%.*"), out);
        }
    }

    @Test
    void openGamesAndStatsComeBackAfterACrash() throws Exception {
        // Never stopped: a clean stop refunds every stake, a crash leaves them held.
        Host crashed = new Host(dir);
        // Game ids follow posting order: Alice #1, Bob #2, Carol #3. Carol's click on slot 10
        // plays Bob's newer game, so only #1 and #3 stay open.
        crashed.run("join Alice", "join Bob", "join Carol", "Alice /coinflip 100 tails", "Bob /coinflip 200",
                "Carol /coinflip", "wait 1", "click Carol 10", "wait 200", "Carol /coinflip 300");
        // The second server must not start before the third game is saved.
        crashed.await("data/coinflip-games.yml", "300.0");
        try (Host host = new Host(dir)) {
            String out = host.run("join Alice", "join Bob", "join Carol", "Bob /coinflip 250", "Alice /coinflip",
                    "wait 1", "look Alice");
            assertTrue(out.contains("2 open games restored"), out);
            // Ids go on from the restored games, so Bob's new game is #4.
            assertTrue(out.contains("Posted #4 by Bob"), out);
            assertTrue(out.contains("10 PLAYER_HEAD \"§eBob\""), out);
            assertTrue(out.contains("11 PLAYER_HEAD \"§eCarol\""), out);
            // Alice's own restored game keeps its 100 stake and the tails side.
            assertTrue(out.contains("12 PLAYER_HEAD \"§aYour game\" lore [§7Stake: §e100 §7on §bTails"), out);
            assertTrue(host.run("/coinflip stats Carol").contains("of 1, profit"));
        }
    }

    @Test
    void stoppingClosesMenusRefundsAndSaves() throws Exception {
        // No try-with-resources: the test closes the Host itself and reads the output printed
        // during the stop afterwards.
        Host host = new Host(dir);
        host.run("join Alice", "join Bob", "Alice /coinflip 100", "Bob /coinflip", "wait 1");
        host.close();
        String out = host.run("balance Alice", "look Bob");
        // One open game, Alice's, is refunded when the plugin stops.
        assertTrue(out.contains("Refunded 1 of 1 open games (plugin shutting down)"), out);
        assertTrue(out.contains("balance 10000.0"), out);
        // Bob's menu was closed by the stop.
        assertTrue(out.contains("nothing open"), out);
        // No game entry is left in storage once every stake is refunded.
        assertFalse(host.read("data/coinflip-games.yml").contains("creator"));
        // One game was posted, so the next id stored is 2.
        assertTrue(host.read("data/coinflip-meta.yml").contains("next-id: '2'"));
    }

    @Test
    void configFilesAreToppedUpWithCommentsAndOwnersValuesKept() throws Exception {
        try (Host host = new Host(dir)) {
            // The server is stopped from its console; close then runs as well when the block ends.
            host.run("stop");
        }
        Path settings = Host.file(dir, "lang/EN/settings.yml");
        String text = Files.readString(settings);
        // The owner's changed tax is kept, while the option removed with its comment must come
        // back.
        Files.writeString(settings, text.replace("  percent: 5\n", "  percent: 7\n")
                .replace("  # How many open games one player may have at once.\n  max-open-per-player: 1\n", ""));
        try (Host host = new Host(dir)) {
            assertTrue(host.run().contains("Added new options to lang/EN/settings.yml"));
            String topped = host.read("lang/EN/settings.yml");
            // The option returns together with its comment, in place.
            assertTrue(topped.contains("# How many open games one player may have at once.\n  max-open-per-player: 1"), topped);
            assertTrue(topped.contains("percent: 7"), topped);
            host.run("join Alice");
            // At the kept 7%, a pot of 200 gives a tax of 14.
            assertTrue(host.run("Alice /coinflip 100").contains("(tax 14)"));
        }
    }

    @Test
    void menuTextGoesThroughPlaceholderApiWhenTheToggleIsOn() throws Exception {
        try (Host host = new Host(dir)) {
            // Adds a lore line holding a PlaceholderAPI placeholder under the profit line.
            host.edit("lang/EN/menu-coinflip.yml", "        - \"&7Profit: &e%profit%\"",
                    "        - \"&7Profit: &e%profit%\"\n        - \"Wins: %skcoinflip_wins%\"");
            host.run("/skcoinflip reload", "join Alice", "Alice /coinflip", "wait 1");
            // The placeholder is resolved to Alice's 0 wins.
            assertTrue(host.run("look Alice").contains("Wins: 0,"));
            host.edit("config.yml", "placeholderapi: true", "placeholderapi: false");
            // With placeholderapi off in config.yml, the same line keeps the raw placeholder; no
            // reload is run between the two checks.
            assertTrue(host.run("Alice /coinflip", "wait 1", "look Alice").contains("Wins: %skcoinflip_wins%,"));
        }
    }

    @Test
    void aRefusedPayoutCallsTheGameOffAndGivesBothStakesBack() {
        try (Host host = new Host(dir)) {
            // limit sets a balance ceiling of 10050. Both players hold 9900 after staking, and the
            // payout of 190 would bring the winner to 10090, so it is refused.
            host.run("join Alice", "join Bob", "limit 10050", "Alice /coinflip 100", "Bob /coinflip", "wait 1");
            String out = host.run("click Bob 10", "wait 2");
            // The called-off message carries the reason the economy gave.
            assertTrue(out.contains("[Bob] §6Coinflip §8» §7§cThe game of 100 was called off: the winner could not be paid (Balance limit of 10050.0 reached)"), out);
            assertTrue(out.contains("[Alice] §6Coinflip §8» §7§cThe game of 100 was called off"), out);
            // Both balances are back to 10000: splitting around a text that occurs twice gives
            // three pieces.
            assertTrue(host.run("balance Alice", "balance Bob").split("balance 10000.0").length == 3);
            // The called-off game no longer counts as open.
            assertEquals("[Bob] 0", host.run("papi Bob %skcoinflip_games%").trim());
        }
    }
}
