/*
 * Static text helpers for everything the plugin shows: colour codes typed with '&' become the
 * server's section-sign codes, %key% placeholders are filled from a map in one pass, and strip
 * removes colour codes of either form so typed input can be compared with configured names.
 */
package net.beltaza.coinflip.lib.text;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Colours and placeholders. */
public final class Text {

    private static final Pattern COLOUR = Pattern.compile("[&\u00a7]([0-9a-fk-orA-FK-OR])");
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    private Text() {
    }

    /** {@code &a} becomes the server's colour code; null becomes empty. */
    public static String chat(String text) {
        return text == null ? "" : COLOUR.matcher(text).replaceAll("\u00a7$1");
    }

    /**
     * Fills {@code %key%} from the map. One pass, so a value that itself holds a %...% is never
     * filled again; unknown keys stay as typed for PlaceholderAPI to take.
     */
    public static String apply(String text, Map<String, String> placeholders) {
        if (text == null) {
            return "";
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = placeholders.get(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }

    /** The text without colour codes, typed ({@code &}) or translated. */
    public static String strip(String text) {
        return text == null ? "" : COLOUR.matcher(text).replaceAll("");
    }
}
