package editor.provider;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * <p>
 * A sequencer that looks up an attribute value and transforms it using a regular
 * expression pattern.  In the pattern, each group of capturing parentheses indicates
 * a field that is replaced by the text computed by an inner sequencer.
 * </p>
 */
public class AttributePatternSequencer implements ValueSequencer {

	/** A format that does nothing but pass through any argument bearing the expected value. */
	public static class PassThroughFormat extends Format {
		private static final long serialVersionUID = 1L;

		/**
		 * Initializes me.
		 */
		public PassThroughFormat() {
			super();
		}

		/**
		 * The field position spans exactly the appended text, which is empty for a null value.
		 */
		@Override
		public StringBuffer format(Object object, StringBuffer toAppendTo, FieldPosition pos) {
			pos.setBeginIndex(toAppendTo.length());

			if (object != null) {
				toAppendTo.append(object);
			}

			pos.setEndIndex(toAppendTo.length());

			return toAppendTo;
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			// Parsing consumes the whole rest of the source as one string and never fails.
			Object result = source.substring(pos.getIndex());
			pos.setIndex(source.length());
			return result;
		}
	}

	private static final Format passThroughFormat = new PassThroughFormat();

	protected final ValueSequencer sequencer;
	protected final Pattern pattern;
	protected final EAttribute attribute;

	/**
	 * Initializes me with an attribute to map to strings, a sequencer to apply to those strings,
	 * and a regular expression referencing the groups captured by that sequencer.
	 * 
	 * @param attribute
	 *            an attribute whose string value to sequence
	 * @param sequencer
	 *            a sequencer for the fields of the {@code attribute}'s values
	 * @param pattern
	 *            a pattern for the attribute's values
	 */
	public AttributePatternSequencer(EAttribute attribute, final ValueSequencer sequencer, Pattern pattern) {
		super();

		this.attribute = Objects.requireNonNull(attribute, "attribute"); //$NON-NLS-1$
		this.sequencer = Objects.requireNonNull(sequencer, "sequencer"); //$NON-NLS-1$
		this.pattern = Objects.requireNonNull(pattern, "pattern"); //$NON-NLS-1$
	}

	/**
	 * An object without the attribute sequences to the empty string; when the inner sequencer
	 * gives no text, the raw value is returned unchanged.
	 */
	@Override
	public Object serialize(Object input) {
		String value = getAttributeText(input);

		if (value == null) {
			return ""; //$NON-NLS-1$
		}

		String replacement = sequencer.format(input);
		return (replacement == null)
				? value
				: replaceGroups(value, replacement);
	}

	@Override
	public Format getFormat() {
		return passThroughFormat;
	}

	@Override
	public Set<ContentPath> getFeatures() {
		return sequencer.getFeatures();
	}

	/**
	 * Queries the displayed text that encodes the {@link #attribute} value.
	 * 
	 * @param object
	 *            an object whose {@link #attribute} text to get
	 * @return the encoded {@link #attribute} value, or {@code null} if the {@code object} does not have the
	 *         {@link #attribute}
	 */
	protected String getAttributeText(Object object) {
		String result = null;

		// Checking the containing class keeps the EObject cast and eGet valid; any other object
		// gives null.
		if (attribute.getEContainingClass().isInstance(object)) {
			Object value = ((EObject) object).eGet(attribute);
			result = EcoreUtil.convertToString(attribute.getEAttributeType(), value);
		}

		return result;
	}

	/**
	 * Substitutes the {@code replacement} for every group captured by my {@link #pattern} in the {@code value}.
	 * 
	 * @param value
	 *            an attribute value to transform
	 * @param replacement
	 *            the text with which to replace each capturing group in the {@code value}
	 * @return the transformed value
	 */
	protected String replaceGroups(String value, String replacement) {
		Matcher m = pattern.matcher(value);
		// A value that does not match the pattern as a whole is returned untransformed.
		if (!m.matches()) {
			return value;
		}

		StringBuilder result = new StringBuilder(value);

		// replace in the end first, so as not to invalidate indices
		for (int i = m.groupCount(); i > 0; i--) {
			// a group that took no part in the match has nothing to replace
			if (m.start(i) >= 0) {
				result.replace(m.start(i), m.end(i), replacement);
			}
		}

		return result.toString();
	}

}
