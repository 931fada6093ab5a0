package editor.provider;

import java.util.regex.Pattern;

/**
 * Extension interface to support regular expression search and replace
 * for item providers offering matchable attributes.
 * 
 *
 */
public interface PatternMatcher {

	/**
	 * Whether a matchable attribute of the object matches the pattern.
	 */
	boolean matches(Object object, Pattern pattern);

	/**
	 * Replaces the pattern's matches in the object's matchable attributes.
	 */
	void replaceMatches(Object object, Pattern pattern, String replacement);

}
