/*
 * Resolves each plugin's language once from config.yml, then maps every requested file name to
 * lang/<LANG>/<name> or, for shared files, to the plain name. Loading runs in a fixed order: move
 * a copy from the old flat layout, seed a missing file from the best shipped resource, parse it,
 * then top up absent leaf keys from the chosen and English resources. A parse failure sets kaputt,
 * which swaps the shipped contents in memory and blocks every save until a load parses. Static sets keep
 * warnings and the first top-up save to once per plugin and file while the class stays loaded.
 */
package net.beltaza.coinflip.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Loads a YAML file from the plugin folder, creating it from the jar on first run and - when asked
 * to - adding every option the shipped file has but the live file lacks, with its comments.
 *
 * <p>Language-bound files live under {@code lang/<LANG>/}; the language is read from
 * {@code language:} in {@code config.yml}. When the jar ships nothing for the chosen language, the
 * English file is used instead. A file that could not be parsed is never written.</p>
 */
public class ConfigFile {

    /** The default and fallback language. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** The plugin's toggle file, never nested into a language folder. */
    private static final String TOGGLE = "config.yml";

    /** Chosen language per plugin, read once. */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /** Languages that were asked for but are not in the jar - warned about once, not on every construction. */
    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();

    /** Files whose old location was already announced as ignored, once per plugin and name. */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    //  The name every caller asks for - WITHOUT the language folder.
    private final String path;
    //  Relative to the plugin folder, WITH lang/<LANG>/ for anything that is language-bound - the
    //  file that is written and read.
    private final String realPath;
    /**
     * Resolved once in the constructor against the data folder; it is the target of seeding,
     * loading and saving.
     */
    private final File file;

    //  The file existed but could not be parsed - we must not touch it, least of all append to it.
    private boolean kaputt;
    /**
     * Stays null until load runs, which yaml() checks; after a parse error it holds the shipped
     * defaults instead of the file's contents.
     */
    private YamlConfiguration config;

    /** A language-bound file under {@code lang/<LANG>/}. */
    public ConfigFile(Plugin plugin, String path) {
        // Language-bound is the default, so new ConfigFile(plugin, "messages.yml") with language
        // EN targets lang/EN/messages.yml.
        this(plugin, path, true);
    }

    /** A file outside the language folders, at its plain path. */
    public static ConfigFile shared(Plugin plugin, String path) {
        // realPath then equals path, which is also how holeAlteDatei recognises a file that has no
        // old layout to move.
        return new ConfigFile(plugin, path, false);
    }

    private ConfigFile(Plugin plugin, String path, boolean sprachgebunden) {
        this.plugin = plugin;
        this.path = path;
        // Calling language here reads, or first creates, config.yml on the first construction for
        // a plugin, so the language folder is fixed when the object is built, not when it loads.
        this.realPath = sprachgebunden
                ? "lang/" + language(plugin) + "/" + path
                : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /** The plugin's chosen language - {@link #DEFAULT_LANGUAGE} if it never set one, or the toggle file cannot be read. */
    public static String language(Plugin plugin) {
        // Cached by plugin name: the toggle is read once, and later edits to config.yml do not
        // change what this returns while the class stays loaded.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        File toggle = new File(plugin.getDataFolder(), TOGGLE);

        // The toggle is only created when absent; an existing config.yml is read as it is and
        // never rewritten here.
        if (!toggle.exists()) {
            plugin.getDataFolder().mkdirs();
            //  A language set in an old settings.yml is carried into the new toggle.
            String carriedFrom = alteSprache(plugin);
            if (liefert(plugin, TOGGLE)) {
                // With replace set to false, saveResource copies the jar's config.yml as shipped,
                // including its own language line.
                plugin.saveResource(TOGGLE, false);
                if (carriedFrom != null) {
                    setzeSprache(plugin, toggle, carriedFrom);
                }
            } else {
                //  No packaged toggle - write a default one.
                schreibeStandardToggle(plugin, toggle);
                if (carriedFrom != null) {
                    setzeSprache(plugin, toggle, carriedFrom);
                }
            }
        }
        // A toggle that could not be written loads as an empty configuration, so the EN default
        // applies.
        String spoken = YamlConfiguration.loadConfiguration(toggle).getString("language", DEFAULT_LANGUAGE);
        // Normalised so " de " and "De" both give DE, the folder name used in realPath.
        return spoken == null || spoken.isBlank()
                ? DEFAULT_LANGUAGE : spoken.trim().toUpperCase(Locale.ROOT);
    }

    /** The language an old {@code settings.yml} set - or {@code null} when there is none or it is EN. */
    private static String alteSprache(Plugin plugin) {
        File settings = new File(plugin.getDataFolder(), "settings.yml");
        // Only a regular file counts; otherwise nothing is carried over.
        if (!settings.isFile()) {
            return null;
        }
        String spoken = YamlConfiguration.loadConfiguration(settings).getString("language");
        if (spoken == null || spoken.isBlank()) {
            return null;
        }
        spoken = spoken.trim().toUpperCase(Locale.ROOT);
        //  EN carries nothing - it is the default.
        return DEFAULT_LANGUAGE.equals(spoken) ? null : spoken;
    }

    /** Swaps {@code language: EN} in a freshly written toggle for the carried-over language. */
    private static void setzeSprache(Plugin plugin, File toggle, String spoken) {
        try {
            // A plain text replacement, rather than a YAML load and save, leaves the rest of the
            // written file exactly as it was.
            String text = Files.readString(toggle.toPath(), StandardCharsets.UTF_8);
            // Only the exact text "language: EN" is replaced; carrying DE turns that line into
            // "language: DE".
            text = text.replace("language: " + DEFAULT_LANGUAGE, "language: " + spoken);
            Files.writeString(toggle.toPath(), text, StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + spoken
                    + ") over into " + TOGGLE + ".");
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + ex
                    + " - set language: " + spoken + " in " + TOGGLE + " yourself.");
        }
    }

    /** Writes a default {@code config.yml} for plugins that ship none. */
    private static void schreibeStandardToggle(Plugin plugin, File toggle) {
        // Lines are joined with newlines; the language line is the one setzeSprache may rewrite
        // right afterwards.
        String text = String.join("\n",
                "# =====================================================================",
                "#  Language / Sprache",
                "# =====================================================================",
                "#  EN  everything this plugin writes, and every comment in its config",
                "#      files, is English.  ->  lang/EN/",
                "#  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen",
                "#      Konfigurationsdateien ist deutsch.  ->  lang/DE/",
                "#",
                "#  Change this BEFORE you configure anything. Switching later creates",
                "#  the other folder from scratch - your settings do not move across.",
                "#",
                "#  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt",
                "#  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.",
                "# =====================================================================",
                "language: " + DEFAULT_LANGUAGE,
                "",
                "# =====================================================================",
                "#  Menus / Menues",
                "# =====================================================================",
                "menus:",
                "  #  Hand every menu name, lore line and title to PlaceholderAPI once",
                "  #  our own %placeholders% are filled in. That is what makes another",
                "  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,",
                "  #  %luckperms_prefix% - work in any menu file of this plugin.",
                "  #  Needs PlaceholderAPI installed; without it this does nothing.",
                "  #  Costs nothing on lines that hold no percent sign.",
                "  #",
                "  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an",
                "  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt",
                "  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei",
                "  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.",
                "  placeholderapi: true",
                "");
        try {
            // If this fails the toggle stays absent, and the read that follows falls back to EN.
            Files.writeString(toggle.toPath(), text, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            plugin.getLogger().warning(TOGGLE + " liess sich nicht anlegen: " + ex
                    + " - ich bleibe auf " + DEFAULT_LANGUAGE + ".");
        }
    }

    //  Subtrees whose keys are chosen by the buyer - the top-up adds nothing inside them once they
    //  hold content.
    private String[] eigeneAbschnitte = new String[0];

    /** As {@link #load(boolean)}, marking which subtrees are the buyer's rather than shipped. */
    public ConfigFile load(boolean withComments, String... buyerSections) {
        // A null varargs array becomes empty so the section checks never iterate over null; the
        // array stays on the instance and also applies to later plain load calls.
        this.eigeneAbschnitte = buyerSections == null ? new String[0] : buyerSections;
        return load(withComments);
    }

    /** {@code true} when {@code key} is one of the buyer-owned subtrees or stands inside one. */
    private static boolean gehoertDemKaeufer(String key, Set<String> sections) {
        for (String section : sections) {
            // The dot suffix keeps matches to whole path segments: section "games" matches "games"
            // and "games.pot" but not "gamesx.pot".
            if (key.equals(section) || key.startsWith(section + ".")) {
                return true;
            }
        }
        return false;
    }

    //  Plugin/file pairs whose additions were already announced and saved.
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /** Whether a path is set and, if it is a section, holds at least one key. */
    private boolean istBelegt(String path) {
        if (!config.contains(path)) {
            return false;
        }
        ConfigurationSection section = config.getConfigurationSection(path);
        // A scalar value counts as content; a section counts only with at least one direct key, so
        // an empty "games: {}" still lets the shipped keys in.
        return section == null || !section.getKeys(false).isEmpty();
    }

    /** The buyer-owned subtrees that hold content in the live file. */
    private Set<String> vorhandeneEigeneAbschnitte() {
        // Empty or absent buyer sections are left out, so the top-up treats them like shipped
        // sections and fills them.
        Set<String> belegt = new HashSet<>();
        for (String abschnitt : eigeneAbschnitte) {
            if (istBelegt(abschnitt)) {
                belegt.add(abschnitt);
            }
        }
        return belegt;
    }

    /**
     * @param withComments whether options missing from the live file are added, with their
     *     comments, from the shipped file
     */
    public ConfigFile load(boolean withComments) {
        //  A file from the old layout without language folders is moved before anything is seeded.
        holeAlteDatei();

        // Seeding happens only for an absent file; an existing file is never replaced here, even
        // if it is empty.
        if (!file.exists()) {
            // Creates the lang/<LANG>/ folder, which saveResource and the manual copy both need.
            file.getParentFile().mkdirs();
            String quelle = quelle();
            // With no shipped resource at all nothing is written, and the config below stays
            // empty.
            if (quelle != null) {
                schreibe(quelle);
            }
        }

        // A fresh object on every load, so keys from an earlier load of this instance do not
        // linger.
        config = new YamlConfiguration();
        kaputt = false;
        try {
            // isFile covers the case where seeding wrote nothing.
            if (file.isFile()) {
                config.load(file);
            }
        } catch (InvalidConfigurationException ex) {
            // kaputt stays set until a load of this instance parses; it skips the top-up below and
            // makes save refuse.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + ex.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written"
                    + " over it. Fix the error and reload.");

            //  The shipped file takes over in memory only; it is never written over the broken file.
            String quelle = quelle();
            if (quelle != null) {
                // Loading the shipped copy into the same config means yaml() callers still get
                // usable defaults.
                try (var in = plugin.getResource(quelle)) {
                    if (in != null) {
                        config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                } catch (IOException | InvalidConfigurationException ignored) {
                    //  An unreadable copy on top of a broken file is mere consequence noise.
                }
            }
        } catch (IOException ex) {
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + ex);
        }

        // The top-up runs only when asked for and only over a file that parsed.
        if (withComments && !kaputt) {
            ergaenze();
        }
        return this;
    }

    /**
     * The shipped resource this file is created and topped up from: the chosen language first, then
     * the English file, then the plain path - {@code null} when the jar has none of them.
     */
    private String quelle() {
        // With language DE and path "messages.yml" the order is lang/DE/messages.yml, then
        // lang/EN/messages.yml with a one-time warning, then messages.yml at the jar root, then
        // null.
        if (liefert(plugin, realPath)) {
            return realPath;
        }
        //  Falling back to English is said out loud once instead of happening in silence.
        String fallback = "lang/EN/" + path;
        // The equality check stops an EN setup from treating its own file as a fallback and
        // warning about it.
        if (!realPath.equals(fallback) && liefert(plugin, fallback)) {
            // Keyed by plugin and language, so every file of a DE setup without DE resources
            // shares one warning.
            String warnKey = plugin.getName() + "/" + language(plugin);
            if (gewarnt.add(warnKey)) {
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped"
                        + " with this plugin - using English. Set language: EN in " + TOGGLE
                        + " to silence this.");
            }
            return fallback;
        }
        return liefert(plugin, path) ? path : null;
    }

    /** Whether the jar ships {@code name}; the stream opened to find out is closed again. */
    private static boolean liefert(Plugin plugin, String name) {
        try (var in = plugin.getResource(name)) {
            return in != null;
        } catch (IOException ex) {
            //  Only the close can fail here, and then the resource was there.
            return true;
        }
    }

    /**
     * Creates the file from the given resource. {@code saveResource} writes under the resource's own
     * name, so a fallback resource is copied to this file by hand.
     */
    private void schreibe(String quelle) {
        // saveResource writes under the resource's own path in the data folder, which matches this
        // file only when the source is realPath itself.
        if (quelle.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (var in = plugin.getResource(quelle)) {
            if (in != null) {
                // For a DE setup seeded from English, this copies the contents of
                // lang/EN/messages.yml into lang/DE/messages.yml.
                Files.copy(in, file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + ex);
        }
    }

    /**
     * Adds every key the shipped file knows but the live one does not have yet; the English file
     * fills what the chosen one leaves open.
     */
    private void ergaenze() {
        // The chosen resource goes first, so its values and comments win; the English pass then
        // only adds keys that are still absent.
        boolean veraendert = ergaenzeAus(quelle());
        String spiegel = "lang/EN/" + path;
        // Skipped when the chosen source already is the English file, so the same resource is not
        // merged twice.
        if (!spiegel.equals(quelle())) {
            veraendert |= ergaenzeAus(spiegel);
        }
        //  Once per plugin and file, not once per ConfigFile instance; a load that adds nothing
        //  does not use it up.
        boolean erstmals = veraendert && SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (erstmals) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    private boolean ergaenzeAus(String quelle) {
        if (quelle == null) {
            return false;
        }
        var in = plugin.getResource(quelle);
        if (in == null) {
            return false;
        }
        YamlConfiguration def = YamlConfiguration.loadConfiguration(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        var eigene = vorhandeneEigeneAbschnitte();

        boolean veraendert = false;
        // getKeys(true) lists every path deeply, for example "menu", "menu.title" and "menu.rows";
        // the section "menu" is skipped and its leaves are checked one by one.
        for (String key : def.getKeys(true)) {
            //  Leaves only - sections arrive with their keys.
            if (def.isConfigurationSection(key)) {
                continue;
            }
            // Existing values are never overwritten: a live "menu.title" stays, while an absent
            // "menu.rows" is added with the shipped value.
            if (config.contains(key) || gehoertDemKaeufer(key, eigene)) {
                continue;
            }

            config.set(key, def.get(key));
            //  The explanation travels with the option - otherwise the owner is left with a bare key.
            config.setComments(key, def.getComments(key));
            veraendert = true;
        }
        return veraendert;
    }

    /**
     * Moves a copy from the old layout at the plain path into {@code lang/EN/}, unless a file is
     * already there - then the old copy is only reported as ignored.
     */
    private void holeAlteDatei() {
        // Only language-bound files can have an old flat copy; for shared files realPath equals
        // path.
        if (realPath.equals(path)) {
            return;
        }
        File root = new File(plugin.getDataFolder(), path);
        if (!root.isFile()) {
            return;
        }
        File target = new File(plugin.getDataFolder(), "lang/EN/" + path);
        // An existing English file wins, and the old copy is left where it is.
        if (target.exists()) {
            // Reported once per plugin and name, not on every load.
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more."
                        + " Edit " + realPath + " instead - your changes there are ignored.");
            }
            return;
        }
        try {
            target.getParentFile().mkdirs();
            // ATOMIC_MOVE throws where the file system cannot move atomically; that lands in the
            // catch below, and the old file stays at the plain path.
            Files.move(root.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/EN/" + path
                    + " - that is where anything with text in it lives now.");
            // The move always targets lang/EN, so for any other language load seeds realPath fresh
            // afterwards.
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                plugin.getLogger().warning("You run language: " + language(plugin)
                        + ", so " + realPath + " was created fresh from the plugin."
                        + " Anything you had changed is kept in lang/EN/" + path
                        + " - copy it across if you need it.");
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not move " + path + ": " + ex
                    + " - starting from the packaged defaults.");
        }
    }

    public YamlConfiguration yaml() {
        // Throws when called before load, while config is still null.
        if (config == null) {
            throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        }
        return config;
    }

    public void save() {
        // After a parse error config holds the shipped defaults, so saving would replace the
        // owner's file with them.
        if (kaputt) {
            //  Writing would mean replacing the owner's broken-but-recoverable file with our defaults.
            plugin.getLogger().warning("Not writing " + realPath
                    + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            // Recreates lang/<LANG>/ in case the folder was removed since loading.
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + ex);
        }
    }

    public File file() {
        return file;
    }

    /**
     * The name without any language folder, exactly as passed to the constructor.
     */
    public String path() {
        return path;
    }

    /** The path relative to the plugin folder - including the language folder for language-bound files. */
    public String realPath() {
        return realPath;
    }
}
