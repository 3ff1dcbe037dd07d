/*
 * Rewrites text for reading aloud, mainly by turning digits into English words. Digit runs joined
 * by '-' are read one digit at a time; other integers get a spoken form such as "forty two". It
 * also splits hyphens inside words, parses numbers leniently, and maps record engine types to name
 * strings. All members are static.
 */
package com.lanvifen.util;

import com.lanvifen.engine.RecordEngineFactory;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextConverter {

    private static Random random = new Random();
    private static final String[] DIGIT_WORDS = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};
    private static final String[] TEEN_WORDS = {"ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"};
    private static final String[] TENS_WORDS = {"twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};
    private static final String[] LARGE_WORDS = {"thousand", "million"};

    private static Pattern DIGITS_PATTERN = Pattern.compile("\\d+");
    /**
     * The pattern matches an optional leading '+', digits, then one or more "-digits" groups. For
     * example, it matches +86-123 or 010-1234, but not a lone 123.
     */
    private static Pattern SIGNED_RANGE_PATTERN = Pattern.compile("(\\+)?[0-9]+(-[0-9]+)+");

    /**
     * 将带“-”或“+”的数字串逐位读出，其余数字转为英文读法
     *
     * @param text 原文本
     * @return 转换后的文本
     */
    public static String normalizeNumbers(String text) {
        Matcher rangeMatcher = SIGNED_RANGE_PATTERN.matcher(text);
        StringBuffer rangeBuffer = new StringBuffer();
        // The range pass runs first. Its replacements contain no digits, so the later digit pass
        // cannot touch them. For example, "+86-123 and 25" becomes "eight six one two three and
        // twenty five".
        while (rangeMatcher.find()) {
            String range = rangeMatcher.group(0);
            if (range.indexOf('-') >= 0 || range.indexOf('+') >= 0) {
                String spelled = spellOutDigits(range);
                rangeMatcher.appendReplacement(rangeBuffer, Matcher.quoteReplacement(spelled));
            }
        }
        rangeMatcher.appendTail(rangeBuffer);
        text = rangeBuffer.toString();

        Matcher digitMatcher = DIGITS_PATTERN.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (digitMatcher.find()) {
            try {
                String number = digitMatcher.group(0);
                // A run too long for a long throws here. The loop then stops, and appendTail
                // copies that run and everything after it unchanged.
                long num = Long.parseLong(number);

                String spelled = spellNumber(num);
                digitMatcher.appendReplacement(buffer, Matcher.quoteReplacement(spelled));
            } catch (NumberFormatException e) {
                break;
            }
        }
        digitMatcher.appendTail(buffer);

        return buffer.toString();
    }

    private static String spellOutDigits(String range) {
        StringBuilder builder = new StringBuilder();
        int length = range.length();
        int ref = (int) '-';
        int refp = (int) '+';
        for (int i = 0; i < length; i++) {
            int c = range.charAt(i);
            if (c != ref && c != refp) {
                // Only '+', '-' and the digits 0 to 9 reach this loop, so c - '0' stays within
                // DIGIT_WORDS.
                builder.append(DIGIT_WORDS[c - '0'] + " ");
            }
        }

        return builder.toString().trim();
    }

    private static String spellNumber(long num) {
        if (num < 10) {
            return DIGIT_WORDS[(int) num];
        } else if (num < 20) {
            return TEEN_WORDS[(int) num - 10];
        } else if (num < 100) {
            // The cast applies before %, which is harmless because num is below 100 here.
            int lastDigit = (int) num % 10;
            if (lastDigit > 0) {
                return TENS_WORDS[(int) (num / 10) - 2] + " " + spellNumber(lastDigit);
            }

            return TENS_WORDS[(int) (num / 10) - 2];
        } else if (num < 1000) {
            int lastTwo = (int) num % 100;
            if (lastTwo > 0) {
                // For example, 342 gives "three hundred and forty two", and 300 gives "three
                // hundred" from the line below.
                return DIGIT_WORDS[(int) (num / 100)] + " hundred and " + spellNumber(lastTwo);
            }

            return DIGIT_WORDS[(int) (num / 100)] + " hundred";
        } else if (num < 1000000) {
            int thousandDigit = (int) num / 1000;
            int lastThreeDigits = (int) num % 1000;
            String spelled = spellNumber(thousandDigit) + " " + LARGE_WORDS[0];

            if (lastThreeDigits > 0) {
                // Hundreds skip the extra "and", which comes from the recursive call. For example,
                // 1250 gives "one thousand two hundred and fifty", while 1005 gives "one thousand
                // and five".
                if (lastThreeDigits > 100) {
                    return spelled + " " + spellNumber(lastThreeDigits);
                }

                return spelled + " and " + spellNumber(lastThreeDigits);
            }
            return spelled;
        } else if (num < 10000000) {
            int millionDigit = (int) num / 1000000;
            int lastSixDigits = (int) num % 1000000;
            String spelled = spellNumber(millionDigit) + " " + LARGE_WORDS[1];

            if (lastSixDigits > 0) {
                // The remainder follows without "and". For example, 3000005 gives "three million
                // five".
                spelled = spelled + " " + spellNumber(lastSixDigits);
            }

            return spelled;
        }

        // Values of ten million and above are read digit by digit instead.
        return spellLargeNumber(num);
    }

    private static String spellLargeNumber(long num) {
        StringBuilder builder = new StringBuilder();

        boolean start = true;
        // Digits are peeled from the right and prepended, so the words keep the original order.
        // For example, 12345678 gives "one two three four five six seven eight".
        while (num >= 10) {
            int lastDigit = (int) (num % 10);
            num = num / 10;

            if (start) {
                builder.append(DIGIT_WORDS[lastDigit]);
                start = false;
            } else {
                builder.insert(0, DIGIT_WORDS[lastDigit] + " ");
            }
        }

        // start still true means num was a single digit from the start.
        if (start) {
            builder.append(DIGIT_WORDS[(int) num]);
        } else {
            builder.insert(0, DIGIT_WORDS[(int) num] + " ");
        }

        return builder.toString();
    }

    public static int parseIntOrDefault(Object obj, int defaultVal) {
        if (obj == null || "".equals(obj.toString().trim())) {
            return defaultVal;
        } else {
            try {
                // The text is parsed as a double and truncated, so "3.7" gives 3 and "-2.9" gives
                // -2. null, blank or unparsable input returns defaultVal.
                return (int) Double.parseDouble(obj.toString().trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return defaultVal;
        }
    }

    /**
     * 以空格分词，将每个单词中位于奇数位置的“-”替换为空格
     *
     * @param content 实际以空格分词的content
     * @return 经过处理后的content
     */
    public static String convertWords(String content) {
        // Adjacent spaces produce empty words that are re-joined with single spaces, so inner
        // spacing is kept. trim drops leading and trailing spaces.
        String[] words = content.split(" ");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            builder.append(transformWord(word));
            builder.append(" ");
        }
        return builder.toString().trim();
    }

    /**
     * 将单词中位于奇数位置的“-”替换为空格
     *
     * @param word 每以空格分词的单词
     * @return 处理后的结果
     */
    private static String transformWord(String word) {
        String resultWord = "";
        int length = word.length();
        for (int i = 0; i < length; i++) {
            char c = word.charAt(i);
            // For an uppercase letter at an even index, shouldTransform is true but the char is
            // not '-', so it is copied as is. For example, "a-b" becomes "a b", while "ab-c" is
            // unchanged.
            if (shouldTransform(c, i)) {
                if (c == '-') {
                    resultWord += " ";
                    continue;
                }
            }
            resultWord += c;
        }
        return resultWord;
    }

    private static boolean shouldTransform(char c, int index) {
        boolean isEvenIndex = index % 2 == 0;
        boolean isUpperCase = isUpperCase(c);
        return isEvenIndex && isUpperCase || !isEvenIndex && c == '-';
    }

    private static boolean isUpperCase(char c) {
        return c >= 'A' && c <= 'Z';
    }

    public static String convert(String text) {
        return normalizeNumbers(text);
    }

    public static String convert(RecordEngineFactory.RecordEngineType type) {
        return engineName(type);
    }

    public static String engineName(RecordEngineFactory.RecordEngineType type) {
        String name = "";
        // Label order does not change matching, so kSingSound still maps to singsound despite
        // following default. Any other type gives "altemex", and a null type throws
        // NullPointerException at the switch.
        switch (type) {
            case kChivox:
                name = "chivox";
                break;
            case kSkegn:
                name = "skegn";
                break;
            default:
                name = "altemex";
                break;
            case kSingSound:
                name = "singsound";
                break;
        }
        return name;
    }

}
