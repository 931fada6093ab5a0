/*
 * Turns model values into objects suited to a MessageFormat argument, with each sequencer pairing
 * serialize with the Format for that argument. A SequencerMap picks a sequencer per EClass and
 * builds a SequenceFormat. Its root uses the sequencer of the given class, and each extra path
 * uses the sequencer of the class the path leads to.
 */
package editor.provider;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;

public interface ValueSequencer {

	Object serialize(Object value);

	Format getFormat();

	default Set<ContentPath> getFeatures() {
		return Collections.emptySet();
	}

	/**
	 * MessageFormat に値を変換して渡すのに適した形に変換
	 */
	default String format(Object value) {
		value = serialize(value);
		// A null serialization gives null instead of being passed to the Format.
		return value != null ? getFormat().format(value) : null;
	}

	public interface SequencerMap extends Map<EClass, Object> {

		ValueSequencer getSequencer(EClass eClass);

		/**
		 * getSequencer をデフォルトとする SequenceFormat を生成します。 基準となる eClass/attribute
		 * を指定してください。
		 */
		default SequenceFormat createFormatter(String pattern, EClass eClass, EAttribute attribute,
				ContentPath... features) {
			return createFormatter(pattern, eClass, attribute, Arrays.asList(features));
		}

		default SequenceFormat createFormatter(String pattern, EClass eClass, EAttribute attribute,
				List<ContentPath> features) {
			SequenceFormat.FormatBuilder builder = SequenceFormat.builder(pattern, eClass, attribute, getSequencer(eClass));
			for (ContentPath path : features) {
				// The source class of the inverse path is the class at the far end of the path,
				// whose sequencer serializes the resolved object.
				builder.addSequencer(path, getSequencer(path.getInverse().getSourceClass()));
			}
			return builder.build();
		}
	}

	public interface SequencerProvider {
		ValueSequencer getSequencer();
	}

	public static abstract class AbstractSequencer implements ValueSequencer {
		/**
		 * Pattern "0" formats whole numbers without grouping or decimals: 3.6 gives "4" and 12345
		 * gives "12345". This one instance is returned by every sequencer that keeps the default
		 * getFormat.
		 */
		static final DecimalFormat DEFAULT_FORMAT = new DecimalFormat("0");
		final int priority;

		protected AbstractSequencer() {
			this(0);
		}

		protected AbstractSequencer(int priority) {
			this.priority = priority;
		}

		public int getPriority() {
			return this.priority;
		}

		@Override
		public Format getFormat() {
			return DEFAULT_FORMAT;
		}
	}
}
