/*
 * Holds the regular expressions that RecordEngine.parse uses to tidy reference text and find
 * inline stress and tone tags. It also holds a lookup table from lowercase phoneme codes to IPA
 * symbols; some codes are single tokens and some are two space-separated tokens.
 */
package com.lanvifen.engine;

import java.util.HashMap;

public class PhoneticSymbols {

    /**
     * Matches one parenthesised tag that starts with s: or t: and has at least one character that
     * is not ')' before the closing paren. For example, "(s:1)" and "(s:1 t:2)" each match as a
     * single tag.
     */
    public static String tagPattern = "\\([st]:[^\\)]+\\)"; // (s:...) / (t:...) 标记
    public static String spacePattern = "[ ]+";
    /**
     * Deletes the whitespace in front of '(', so "love (s:1)" becomes "love(s:1)". The tag then
     * touches its word, which is what findWordStart expects when it measures the tagged word.
     */
    public static String parenPattern = "\\s+\\(";

    /**
     * Double-brace initialisation builds an anonymous HashMap subclass, and the map is declared
     * with a raw type. The reference is final, but the contents can still be changed. Several keys
     * share a value: "oh" and "oo" both give "ɒ", and "ia" and "ir" both give "ɪə".
     */
    public static final HashMap phoneticMap = new HashMap<String, String>() {{
        put("ih", "ɪ");
        put("ax", "ə");
        put("oh", "ɒ");
        put("uh", "ʊ");
        put("ah", "ʌ");

        put("eh", "e");
        put("ae", "æ");
        put("iy", "iː");
        put("er", "ɜː");
        put("axr", "ɚ");

        put("ao", "ɔː");
        put("uw", "uː");
        put("aa", "ɑː");
        put("ey", "eɪ");
        put("ay", "aɪ");

        put("oy", "ɔɪ");
        put("aw", "aʊ");
        put("ow", "əʊ");
        put("ia", "ɪə");
        put("ea", "eə");

        put("ua", "ʊə");

        put("p", "p");
        put("b", "b");
        put("t", "t");
        put("d", "d");
        put("k", "k");

        put("g", "g");
        put("f", "f");
        put("v", "v");
        put("th", "θ");
        put("dh", "ð");

        put("s", "s");
        put("z", "z");
        put("sh", "ʃ");
        put("zh", "ʒ");
        put("ch", "tʃ");

        put("jh", "dʒ");
        put("hh", "h");
        put("m", "m");
        put("n", "n");
        put("ng", "ŋ");

        put("l", "l");
        put("r", "r");
        put("y", "j");
        put("w", "w");
        // diphthongs -r
        put("oo", "ɒ");
        // Multi-token keys use exactly one space between tokens, so a lookup must normalise
        // spacing first. For example, "aa r" finds "ɑːr" but "aa  r" finds nothing.
        put("ao r", "ɔːr");
        put("y uw", "juː");
        put("aa r", "ɑːr");
        put("ir", "ɪə");
        put("ih r", "ɪr");

        put("ar", "eə");
        put("eh r", "ɛr");
        put("ur", "ʊə");
        put("uh r", "ʊr");
    }};
}
