package editor.provider;

import com.google.common.base.Strings;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Static utility methods for {@link Pattern}s and {@link PatternMatcher}s.
 */
public class PatternUtil {
    
    /**
     * Match an object using its PatternMatcher if present.
     *
     * @param object The object to match.
     * @param pattern The pattern to match.
     * @return <code>true</code> if object provides a PatternMatcher and matches the pattern, <code>false</code> otherwise.
     */
    public static boolean matches(Object object, Pattern pattern) {
        PatternMatcher matcher = AdapterUtil.adaptObject(object, PatternMatcher.class);
        if (matcher != null) {
            return matcher.matches(object, pattern);
        }
        return false;
    }

    /**
     * Replace matches in the given object using its PatternMatcher if present.
     *
     * @param object The object to modify.
     * @param pattern The pattern to match.
     * @param replacement The replacement-string.
     */
    public static void replace(Object object, Pattern pattern, String replacement) {
        PatternMatcher matcher = AdapterUtil.adaptObject(object, PatternMatcher.class);
        if (matcher != null) {
            matcher.replaceMatches(object, pattern, replacement);
        }
    }

    /**
     * Compile a new {@link Pattern} for matching strings.
     *
     * @param patternText The pattern-string to find.
     * @param matchCase If <code>true</code> the matching will be case-sensitive. Otherwise case-insensitive.
     * @param regex If <code>true</code> the <code>patternText</code> will matched as regex-pattern.
     * @return A new {@link Pattern} for this configuration or <code>null</code> if the pattern was invalid.
     */
    public static Pattern compile(String patternText, boolean matchCase, boolean regex) {
        // Without regex the text is quoted, so characters such as "." or "(" match literally.
        patternText = regex
                ? patternText    // groups allowed
                : Pattern.quote(patternText); // groups ignored
        // UNICODE_CASE only has effect together with CASE_INSENSITIVE, making case folding work
        // beyond ASCII.
        int flags = Pattern.UNICODE_CASE | (matchCase ? 0 : Pattern.CASE_INSENSITIVE);
        if (regex) {
            try {
                // A trial compile turns invalid regex syntax into null instead of an exception;
                // quoted text always compiles, so it is not checked.
                Pattern.compile(patternText);
            } catch (PatternSyntaxException e) {
                return null;
            }
        }
        return Pattern.compile(patternText, flags);
    }

    /**
     * This method produces a backslashed version of some string before
     * it can be used for a replacement-string.
     *
     * @param s Plain text to be quoted.
     * @param regex If <code>true</code> nothing will be done.
     * @return The replacement-string quoted if <code>regex</code> is <code>false</code>,
     *  or an empty string if <code>s</code> was <code>null</code>.
     * @see Matcher#quoteReplacement
     */
    public static String quoteReplacement(String s, boolean regex) {
        s = Strings.nullToEmpty(s);
        if (!regex) {
            // Backslashes are doubled first; doing it after the "$" step would double the escapes
            // that step adds. For example "a\b$1" becomes "a\\b\$1".
            s = Pattern.compile("\\\\").matcher(s).replaceAll("\\\\\\\\");
            s = Pattern.compile("\\$").matcher(s).replaceAll("\\\\\\$");
        }
        return s;
    }
}
