/*
 * Extracts an expiry date from a line of text, such as a line read by OCR, and returns it as a
 * readable string. findInLine first requires an expiry keyword, then hands the text to
 * findAnyDate, which tries three strategies in order: an exact month-name pattern, a sliding
 * window that accepts look-alike digits inside a month name, and finally an all-numeric pattern.
 * Both month-name strategies pass the digits around the month to resolveDayAndYear, which splits
 * them into day and year. It accepts a result only when the day is 1–31 and the year falls in a
 * window around CURRENT_YEAR. The only shared state is the lookup maps, which are filled once in
 * static initializers and then only read.
 */
package com.example.pantrygo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls out expiry dates from raw text. Dates written with a month name are
 * returned in a spelled-out month format ("October 27, 2026"); all-digit dates
 * are returned as found.
 *
 * Catches these styles:
 *
 *   1. Month names with digits around them -> "B3SEP27", "OCT2026", "SEP 27"
 *   2. Month + loosely-separated day/year -> "SEP-27-26", "SEP. 12, 2026"
 *   3. Month names where OCR read a letter as a look-alike digit -> "0CT2026"
 *   4. All-digit dates -> "3/7/24", "12/30/2027", "2026-09-12"
 *
 * Style 4 can match any numeric-looking text by itself; findInLine only looks
 * for a date once an expiry keyword like EXPIRES/EXP has been found.
 */
public final class ExpiryDateParser {

    private ExpiryDateParser() {}

    /**
     * Alternation inserted as capture group 2 of MONTH_WITH_DIGITS; each entry is also a key of
     * MONTH_FULL_NAMES.
     */
    private static final String MONTHS =
            "JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC";

    /**
     * Keys are uppercase three-letter abbreviations, so callers uppercase the matched month before
     * the lookup.
     */
    private static final Map<String, String> MONTH_FULL_NAMES = new HashMap<>();
    static {
        MONTH_FULL_NAMES.put("JAN", "January"); MONTH_FULL_NAMES.put("FEB", "February");
        MONTH_FULL_NAMES.put("MAR", "March");   MONTH_FULL_NAMES.put("APR", "April");
        MONTH_FULL_NAMES.put("MAY", "May");     MONTH_FULL_NAMES.put("JUN", "June");
        MONTH_FULL_NAMES.put("JUL", "July");    MONTH_FULL_NAMES.put("AUG", "August");
        MONTH_FULL_NAMES.put("SEP", "September"); MONTH_FULL_NAMES.put("OCT", "October");
        MONTH_FULL_NAMES.put("NOV", "November"); MONTH_FULL_NAMES.put("DEC", "December");
    }

    // Optional digits, then the month, then optional digits after it, so
    // "B3SEP27" yields the digits on both sides of the month in a single match.
    // The optional separators (dashes/dots/slashes and spaces) also let this
    // catch loosely-written dates like "SEP-27-26" or "SEP. 12, 2026", whose
    // day, separator and year all go into group 3.
    private static final Pattern MONTH_WITH_DIGITS = Pattern.compile(
            "(\\d{0,4})\\s*[-/.]?\\s*(" + MONTHS + ")[A-Z]*\\.?\\s*[-/.,]?\\s*"
            + "(\\d{1,2}[-/.,\\s]+\\d{2,4}|\\d{0,6})",
            Pattern.CASE_INSENSITIVE);

    /**
     * The first alternative is day/month/year style with a 2–4 digit year; the second is
     * year-first. The \b anchors stop a match from starting or ending in the middle of a run of
     * digits or letters.
     */
    private static final Pattern NUMERIC_DATE = Pattern.compile(
            "\\b\\d{1,2}[/\\-.]\\d{1,2}[/\\-.]\\d{2,4}\\b"
            + "|\\b\\d{4}[/\\-.]\\d{1,2}[/\\-.]\\d{1,2}\\b");

    /**
     * The EXP forms match anywhere in the text, while BB must stand alone as a whole word.
     */
    private static final Pattern KEYWORD = Pattern.compile(
            "EXP(?:IRY|IRES|IRATION)?|BEST\\s*BEFORE|\\bBB\\b|USE\\s*BY",
            Pattern.CASE_INSENSITIVE);

    /**
     * Read once at class load, so the accepted year window stays fixed for the life of the
     * process.
     */
    private static final int CURRENT_YEAR =
            Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Only returns a date if the text itself has an expiration keyword AND a
     * date in the same line.
     */
    public static String findInLine(String text) {
        // Any keyword anywhere in the text is enough; the date itself may sit before or after it.
        if (text == null || !KEYWORD.matcher(text).find()) return null;
        return findAnyDate(text);
    }

    /**
     * Tries, in order: month names with digits/separators -> month names with
     * OCR look-alike digits -> fully numeric dates.
     */
    public static String findAnyDate(String text) {
        if (text == null || text.isEmpty()) return null;

        Matcher m = MONTH_WITH_DIGITS.matcher(text);
        // Keeps scanning after a match whose digits cannot be resolved, so a later month in the
        // same text can still win. For "B3SEP27", group 1 is "3", group 3 is "27", and the result
        // is "September 3, 2027" if that year is inside the accepted window.
        while (m.find()) {
            String fullMonth = MONTH_FULL_NAMES.get(m.group(2).toUpperCase(Locale.US));
            if (fullMonth == null) continue;
            // A separated day and year are tried as such first; otherwise the digits next to the
            // month go to resolveDayAndYear.
            String[] dayYear = m.group(3).split("[-/.,\\s]+");
            String result = dayYear.length == 2
                    ? tryFormatDayYear(fullMonth, dayYear[0], dayYear[1]) : null;
            if (result == null) result = resolveDayAndYear(fullMonth, m.group(1), dayYear[0]);
            if (result != null) return result;
        }

        // Reached only when no exact month match produced a date.
        String fuzzy = findFuzzyMonthDate(text);
        if (fuzzy != null) return fuzzy;

        // Fall back to an all-numeric date
        Matcher numeric = NUMERIC_DATE.matcher(text);
        // Numeric dates are returned exactly as matched, not converted to month names.
        if (numeric.find()) return numeric.group().trim();

        return null;
    }

    // Digits that OCR may read in place of a look-alike uppercase letter.
    // The input is uppercased before lookup, so only uppercase letters are needed.
    private static final Map<Character, Character> DIGIT_TO_LETTER = new HashMap<>();
    static {
        DIGIT_TO_LETTER.put('0', 'O');
        DIGIT_TO_LETTER.put('8', 'B');
        DIGIT_TO_LETTER.put('5', 'S');
        DIGIT_TO_LETTER.put('7', 'T');
        DIGIT_TO_LETTER.put('6', 'G');
    }

    /**
     * Catches a month name that the exact pattern above couldn't read because
     * OCR swapped one of its letters for a look-alike digit (e.g. "0CT2026"
     * instead of "OCT2026"). Slides a 3-character window across the whole text
     * and only lets a window through if every character is a letter or a
     * look-alike digit and at least one look-alike digit was substituted.
     */
    private static String findFuzzyMonthDate(String text) {
        // Windows are built from the uppercased copy, while the surrounding digits are read from
        // the original text at the same positions.
        String upper = text.toUpperCase(Locale.US);
        // For "0CT2026", the window at i=0 reads "0CT", which becomes "OCT". There are no digits
        // before it, so the digits after give "October 2026".
        for (int i = 0; i + 3 <= upper.length(); i++) {
            String window = upper.substring(i, i + 3);
            boolean hasSubstitutedDigit = false;
            StringBuilder sb = new StringBuilder(3);
            boolean allMatch = true;
            for (int k = 0; k < 3; k++) {
                char c = window.charAt(k);
                // Any letter passes here; windows that do not spell a month are rejected by the
                // lookup below.
                if (Character.isLetter(c)) {
                    sb.append(c);
                } else if (DIGIT_TO_LETTER.containsKey(c)) {
                    sb.append(DIGIT_TO_LETTER.get(c));
                    hasSubstitutedDigit = true;
                } else {
                    allMatch = false;
                    break;
                }
            }
            // Windows made only of letters are skipped, because the exact pattern already handles
            // those.
            if (!allMatch || !hasSubstitutedDigit) continue;
            String fullMonth = MONTH_FULL_NAMES.get(sb.toString());
            if (fullMonth == null) continue;
            String result = resolveDayAndYear(
                    fullMonth,
                    digitsImmediatelyBefore(text, i, 4),
                    digitsImmediatelyAfter(text, i + 3, 6));
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Steps back over separators, then takes at most maxLen digits. It returns an empty string
     * when none are found. For "12 0CT", index 3 yields "12".
     */
    private static String digitsImmediatelyBefore(String text, int index, int maxLen) {
        int end = index;
        while (end > 0 && isSeparatorChar(text.charAt(end - 1))) end--;
        int start = end;
        while (start > 0 && Character.isDigit(text.charAt(start - 1)) && (end - start) < maxLen) start--;
        return text.substring(start, end);
    }

    /**
     * Mirror of digitsImmediatelyBefore, scanning forward from index.
     */
    private static String digitsImmediatelyAfter(String text, int index, int maxLen) {
        int start = index;
        while (start < text.length() && isSeparatorChar(text.charAt(start))) start++;
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end)) && (end - start) < maxLen) end++;
        return text.substring(start, end);
    }

    private static boolean isSeparatorChar(char c) {
        return c == ' ' || c == '-' || c == '.' || c == ',' || c == '/' || c == '\n' || c == '\t';
    }

    /**
     * Digits on both sides are tried first, with the day taken from before. Otherwise the digits
     * after are tried as a year alone, and then as a 1–2 digit day followed by a 2- or 4-digit
     * year. For "SEP 1226", "1226" fails as a year, "1" + "226" is skipped, and "12" + "26" gives
     * "September 12, 2026".
     */
    private static String resolveDayAndYear(String fullMonth, String before, String after) {
        if (before != null && !before.isEmpty() && after != null && !after.isEmpty()) {
            // Only the first four digits are kept as the year; for example "202612" becomes
            // "2026".
            String year = after.length() > 4 ? after.substring(0, 4) : after;
            String formatted = tryFormatDayYear(fullMonth, before, year);
            if (formatted != null) return formatted;
        }
        if (after != null && !after.isEmpty()) {
            if (after.length() == 2 || after.length() == 4) {
                String onlyYear = tryFormatYearOnly(fullMonth, after);
                if (onlyYear != null) return onlyYear;
            }
            for (int dayLen = 1; dayLen <= 2 && dayLen < after.length(); dayLen++) {
                String maybeYear = after.substring(dayLen);
                if (maybeYear.length() != 2 && maybeYear.length() != 4) continue;
                String fromAfter = tryFormatDayYear(fullMonth, after.substring(0, dayLen), maybeYear);
                if (fromAfter != null) return fromAfter;
            }
        }
        return null;
    }

    private static String tryFormatDayYear(String fullMonth, String day, String year) {
        int d;
        try { d = Integer.parseInt(day); } catch (NumberFormatException e) { return null; }
        // Only the 1–31 range is checked here, not the length of the particular month.
        if (d < 1 || d > 31) return null;
        String fullYear = normalizeYear(year);
        if (!isPlausibleYear(fullYear)) return null;
        // The day is printed from the parsed int, so "03" appears as 3.
        return fullMonth + " " + d + ", " + fullYear;
    }

    private static String tryFormatYearOnly(String fullMonth, String year) {
        String fullYear = normalizeYear(year);
        if (!isPlausibleYear(fullYear)) return null;
        return fullMonth + " " + fullYear;
    }

    private static String normalizeYear(String year) {
        // Two-digit years are always placed in the 2000s, so "26" becomes "2026".
        return year.length() == 2 ? "20" + year : year;
    }

    /**
     * Accepts years from last year up to fifteen years ahead.
     */
    private static boolean isPlausibleYear(String fullYear) {
        try {
            int y = Integer.parseInt(fullYear);
            // If the current year is Y, this accepts Y-1 through Y+15 inclusive. Non-numeric input
            // is rejected.
            return y >= CURRENT_YEAR - 1 && y <= CURRENT_YEAR + 15;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
