package uk.co.zentebex.util;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

public class StringUtils {

    /**
     * ClassName
     */
    private static final String CLASS_NAME = StringUtils.class.getName();

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /***
     * This function will replace a number of occurances of a designated text in a
     * given string with another text, searching from the start of the given
     * string. If insufficient occurances are found in the source string then
     * the existing occurances are all replaced and then the return string is
     * returned. If 0 occurances are requested then by definition no occurances
     * are replaced. If there is no string match then it is possible that the
     * <i>result</i> string ends up being identical to the <i>src</i> string.
     *
     * @param src Source string
     * @param match The match string to be replaced
     * @param replacement The string to replace the match string
     * @param copyNumber number of occurances to be replaced (limiting the
     * number of replacements is the sole reason for this function).
     * @param ignoreCase if true the match-string search is case-insensitive
     * @return The searched-source where copyNumber occurances of match have
     * been replaced by replacement.
     */
    public static String replaceOccurance(final String src,
            final String match, final String replacement, final int copyNumber, boolean ignoreCase) {
        // A negative copyNumber never reaches zero by decrementing, so the loop runs until no
        // match remains.
        String result = src;
        String srcCopy = src;
        int i = copyNumber, startIndex, fromIndex = 0;
        String searchText;
        if (ignoreCase) {
            srcCopy = src.toUpperCase();
            searchText = match.toUpperCase();
        } else {
            searchText = match;
        }
        // Each search starts just after the previous replacement, so text inserted by a
        // replacement is not matched again.
        while (i-- != 0) {
            startIndex = srcCopy.indexOf(searchText, fromIndex);
            if (startIndex < 0) {
                break;
            }
            result = startIndex >= 0
                    ? result.substring(0, startIndex) + replacement
                    + result.substring(startIndex + searchText.length(), result.length())
                    : src;
            // srcCopy receives the same splice as result, so indices found in srcCopy stay valid
            // for result.
            srcCopy = startIndex >= 0
                    ? srcCopy.substring(0, startIndex) + replacement
                    + srcCopy.substring(startIndex + searchText.length(), srcCopy.length())
                    : src;
            fromIndex = startIndex + replacement.length();
        }
        return result;
    }

    /**
     * Search for string in array and return index value or default if string
     * not found.
     *
     * @param table Table of strings to match
     * @param str String to find
     * @param defaultValue Value to return if string not found
     * @return Index of found string else default value
     */
    public static int decodeString(String[] table, String str, int defaultValue) {
        // str must not be null. With duplicate entries the lowest index wins.
        int i;
        for (i = 0; i < table.length; i++) {
            if (str.equals(table[i])) {
                return i;
            }
        }
        return defaultValue;
    }

    /*
     * Get key:value pairs from a comma separated string. Any pairs missing a
     * "key:" will be put with key=the whole token. If a vector is passed then
     * all keys found are added to that vector. If a hashtable is returned and
     * only one value is required then do a hashtable.get(subjectkey);
     */
    public static Hashtable getHashFromString(String s, Vector<String> a) {
        StringTokenizer strtok;
        String tok;
        Hashtable<String, String> h = new Hashtable<>();
        // A null or blank string gives an empty table and leaves the vector untouched.
        if ((s == null) || (s.trim().length() == 0)) {
            return h;
        }
        strtok = new StringTokenizer(s, ",");
        while (strtok.hasMoreTokens()) {
            String key;
            tok = strtok.nextToken();
            int pos = tok.indexOf(":");
            if ((pos <= 0) || (pos + 1 == tok.length())) {
                key = tok.trim();
                h.put(key, "");
                if (a != null) {
                    a.addElement(key);
                }
            } else {
                // The split is at the first colon, so "a:b:c" gives key "a" and value "b:c". A
                // repeated key overwrites the earlier value in the table but is appended to the
                // vector again.
                key = tok.substring(0, pos).trim();
                h.put(key, tok.substring(pos + 1).trim());
                if (a != null) {
                    a.addElement(key);
                }
            }
        }
        return h;
    }

    /**
     * Return a formatted string with wrapping <i>wrapWidth</i> characters wide.
     * This wrapping refers to the occurance of a 'space' character (value=32)
     * at or near the <i>wrapWidth</i> position within the string - where
     * 'near' means within 0.5 of 'wrapWidth' of the position. If a line is
     * encountered with no spaces within the 0.5*wrapWidth range of the cutoff
     * then the line is cut at that point. All original
     * {@code "\n"} present at original string are kept as they are, meaning the
     * output could well contain unformatted long lines.
     *
     * @param str Raw input string
     * @param wrapWidth Desired wrapping length
     * @return Newline wrapped string
     */
    public static String formatString(String str, final int wrapWidth) {
        StringBuilder result = new StringBuilder();
        int i = 0, j, k, breakIndex;
        // wrapWidth must be positive; with 0, i never advances. For example "hello world again"
        // with width 10 gives "hello\n world\n again". The space found stays at the start of the
        // next line.
        while (i <= str.length()) {
            breakIndex = i + wrapWidth;
            if (breakIndex >= str.length()) {
                result.append(str.substring(i));
                break;
            }
            for (k = 0, j = breakIndex;
                    (str.charAt(j) != ' ') && (k < wrapWidth / 2); k++, j--);
            result.append(str.substring(i, j) + "\n");
            i = j;
        }
        return result.toString();
    }

    /*
     * Return the first word of a string. The string is trimmed so is unaffected
     * by leading or trailing whitespace. Whitespace is taken to be a single
     * space character (32). If there is no word only whitespace then null is
     * returned (not "").
     */
    public static String headWord(String line) {
        int ix;
        line = line.trim();
        if ((line == null) || (line.length() == 0)) {
            return null;
        }
        // Only a space separates words, so a tab inside the line stays part of the word.
        ix = line.indexOf(' ');
        if (ix < 0) {
            return line;
        }
        return line.substring(0, ix);
    }

    /*
     * Return the last words in a string. I.e. all except first word. Returns
     * null if there are no more words.
     */
    public static String tailWords(String line) {
        int ix;
        line = line.trim();
        // Extra spaces stay on the tail, as "a  b" gives " b". headWord and the next tailWords
        // trim them away.
        ix = line.indexOf(' ');
        if (ix < 0) {
            return null;
        }
        return line.substring(ix + 1);
    }

    /*
     * Chop up a sting into words. Return an array of the words, or null if
     * there are none.
     */
    public static String[] chopWords(String line) {
        String h, tail = line.trim();

        if ((tail == null) || (tail.length() == 0)) {
            return null;
        }
        Vector<String> l = new Vector<>();
        // The loop ends when tailWords finds no space, so the last word is always added.
        while (tail != null) {
            h = headWord(tail);
            l.addElement(h);
            tail = tailWords(tail);
        }
        String[] result = new String[l.size()];
        l.copyInto(result);

        return result;
    }

    /*
     * Unchop words (i.e. turn a list of words into a sentance).
     */
    public static String unChopWords(String[] words) {
        if (words.length == 0) {
            return "";
        }
        String line = words[0];
        for (int i = 1; i < words.length; i++) {
            line += (" " + words[i]);
        }
        return line;
    }

    /*
     * Chop up a string into doubles.
     */
    public static double[] chopDoubles(String line) {
        String[] words = chopWords(line);
        if (words == null) {
            return new double[0];
        }
        double[] result = new double[words.length];
        for (int i = 0; i < result.length; i++) {
            // Any word that is not a number throws NumberFormatException.
            result[i] = StringUtils.doubleValue(words[i]);
        }
        return result;
    }

    /*
     * Make a space separated string of an array of doubles.
     */
    public static String unChopDoubles(double[] vec) {
        if (vec.length == 0) {
            return "";
        }
        // Doubles print through Double.toString, so 1 becomes "1.0", and chopDoubles reads this
        // output back.
        String line = "" + vec[0];
        for (int i = 1; i < vec.length; i++) {
            line += (" " + vec[i]);
        }
        return line;
    }

    /*
     * Print a matrix of doubles.
     */
    public void printMatrix(double[][] mat) {
        for (int j = 0; j < mat.length; j++) {
            logger.info(unChopDoubles(mat[j]));
        }
    }

    /*
     * Decode a string in to an int.
     */
    public static int intValue(String in) {
        // A non-integer string throws NumberFormatException.
        return Integer.valueOf(in).intValue();
    }

    /*
     * Make a double of a string.
     */
    public static double doubleValue(String in) {
        return Double.valueOf(in).doubleValue();
    }
}
