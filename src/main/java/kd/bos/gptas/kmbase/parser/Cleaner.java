/*
 * Cleans parsed text as the split configuration asks: with cleanEmailUrl it removes URLs and
 * e-mail addresses; with cleanSpecSym it removes control characters (except line breaks and tabs)
 * and invisible format characters such as zero-width spaces, then collapses runs of blanks into
 * one space. A null text stays null.
 */
package kd.bos.gptas.kmbase.parser;

import java.util.regex.Pattern;

import kd.bos.gptas.api.km.split.SplitConfig;

public class Cleaner {
    private static final Pattern URL = Pattern.compile(
            "(?i)(?:(?:https?|ftp)://|www\\.)[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private static final Pattern SPEC_SYM = Pattern.compile("[\\p{Cc}\\p{Cf}&&[^\\n\\t]]");
    private static final Pattern BLANKS = Pattern.compile("[ \\t\\u00A0\\u3000]{2,}");

    private final SplitConfig config;

    public Cleaner(SplitConfig config) {
        this.config = config;
    }

    public String clean(String text) {
        if (text == null) {
            return null;
        }
        if (config.isCleanEmailUrl()) {
            text = cleanEmailUrl(text);
        }
        if (config.isCleanSpecSym()) {
            text = cleanSpecSym(text);
        }
        return text;
    }

    private static String cleanEmailUrl(String text) {
        return EMAIL.matcher(URL.matcher(text).replaceAll("")).replaceAll("");
    }

    private static String cleanSpecSym(String text) {
        return BLANKS.matcher(SPEC_SYM.matcher(text).replaceAll("")).replaceAll(" ");
    }
}
