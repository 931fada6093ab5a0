/*
 * Formatter that builds the arguments of a MessageFormat from an object. The root entry serializes
 * the object itself, and each further ContentPath resolves a related object from it and serializes
 * that with its own sequencer. Entries keep insertion order, so argument indexes in the pattern
 * follow the order in which sequencers were added, with the root at index 0. The builder assigns
 * each sequencer's Format to its argument. format fills a reused argument array and hands it to
 * the MessageFormat, while parsing is left entirely to the MessageFormat.
 */
package editor.provider;

import com.google.common.base.Preconditions;

import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * <p>
 * 最後に java.text.MessageFormat で変換されることを考慮した Format
 * なお、Locale は ENGLISH に決め打ちされます。
 * </p>
 *
 */
public class SequenceFormat extends Format {
	private static final long serialVersionUID = 1L;

	public static SequenceFormat create(String pattern, EClass eClass, EAttribute attribute,
			ValueSequencer sequencer) {
		return builder(pattern, eClass, attribute, sequencer).build();
	}

	public static FormatBuilder builder(String pattern, EClass eClass, EAttribute attribute,
			ValueSequencer sequencer) {
		return new FormatBuilder(pattern, eClass, attribute, sequencer);
	}

	public static class FormatBuilder {
		protected final EClass eClass;
		protected final EAttribute attribute;
		protected final MessageFormat messageFormat;
		/**
		 * The constructor puts the root path first, so entry 0 is the root sequencer.
		 * getRootSequencer and format rely on this.
		 */
		protected final EMap<ContentPath, ValueSequencer> sequencers = new BasicEMap<>();

		protected FormatBuilder(String pattern, EClass eClass, EAttribute attribute, ValueSequencer sequencer) {
			Objects.requireNonNull(pattern, "pattern");
			Objects.requireNonNull(eClass, "eClass");
			Objects.requireNonNull(attribute, "attribute");
			Objects.requireNonNull(sequencer, "sequencer");

			ContentPath origin = ContentPath.builder().add(eClass, attribute).build();
			this.messageFormat = new MessageFormat(pattern, Locale.ENGLISH);
			this.eClass = eClass;
			this.attribute = attribute;
			this.sequencers.put(origin, sequencer);
		}

		public FormatBuilder addSequencer(ContentPath path, ValueSequencer sequencer) {
			Objects.requireNonNull(path, "path");
			Objects.requireNonNull(sequencer, "sequencer");
			// Identity check: every extra path must start from the same class as the root, so that
			// format can resolve it from the formatted object.
			Preconditions.checkArgument(path.getSourceClass() == this.eClass, "The class of path origin must be same as eClass");
			this.sequencers.put(path, sequencer);
			return this;
		}

		public SequenceFormat build() {
			// Example: pattern "{0} ({1})" with three sequencers sets formats for arguments 0 and
			// 1 only. With a single sequencer, only argument 0 gets one and {1} keeps the
			// MessageFormat default.
			int size = Math.min(this.messageFormat.getFormatsByArgumentIndex().length, this.sequencers.size());
			for (int i = 0; i < size; i++) {
				ValueSequencer sequencer = this.sequencers.get(i).getValue();
				this.messageFormat.setFormatByArgumentIndex(i, sequencer.getFormat());
			}
			return new SequenceFormat(this.messageFormat, this.eClass, this.attribute, this.sequencers);
		}
	}

	private final EClass eClass;
	private final EAttribute attribute;
	private MessageFormat messageFormat;
	/**
	 * Scratch array sized to the sequencer count and overwritten on every format call. copy gives
	 * each clone its own array.
	 */
	private Object[] arguments;
	private final EMap<ContentPath, ValueSequencer> sequencers;

	protected SequenceFormat(MessageFormat messageFormat, EClass eClass, EAttribute attribute,
			EMap<ContentPath, ValueSequencer> sequencers) {
		this.messageFormat = messageFormat;
		this.arguments = new Object[sequencers.size()];
		this.eClass = eClass;
		this.attribute = attribute;
		this.sequencers = sequencers;
	}

	public Set<ContentPath> getPaths() {
		return this.sequencers.keySet();
	}

	public ValueSequencer getRootSequencer() {
		return this.sequencers.get(0).getValue();
	}

	public ValueSequencer getSequencer(ContentPath path) {
		return this.sequencers.get(path);
	}

	public EClass getEClass() {
		return this.eClass;
	}

	public EAttribute getAttribute() {
		return this.attribute;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		int i = 0;
		for (Iterator<Map.Entry<ContentPath, ValueSequencer>> it = this.sequencers.iterator(); it.hasNext();) {
			Map.Entry<ContentPath, ValueSequencer> e = it.next();
			// Entry 0 is the root, formatted from the object itself rather than through a path.
			ContentPath path = i > 0 ? e.getKey() : null; 	// i=0 は自分自身なので null でよい
			ValueSequencer sequencer = e.getValue();
			this.arguments[i++] = this.formatValue(obj, path, sequencer);
		}
		// MessageFormat ignores arguments beyond the highest index in the pattern.
		return this.messageFormat.format(this.arguments, toAppendTo, pos);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Returns the MessageFormat's parsed argument array. Sequencers are not applied when
		// parsing.
		return this.messageFormat.parseObject(source, pos);
	}

	public SequenceFormat copy() {
		// super.clone is shallow, so the MessageFormat and the argument array are cloned here to
		// stop format calls on the copy from sharing them. The sequencer map remains shared.
		SequenceFormat clone = (SequenceFormat) super.clone();
		clone.messageFormat = (MessageFormat) this.messageFormat.clone();
		clone.arguments = this.arguments.clone();
		return clone;
	}

	@Override
	public Object clone() {
		return copy();
	}

	protected Object formatValue(Object value, ContentPath path, ValueSequencer sequencer) {
		if (path == null) {
			return sequencer.serialize(value);
		} else if (value instanceof EObject o) {
			// The path is resolved from the object, and only the first object it reaches is
			// serialized.
			Iterator<?> it = path.resolve(o, path.getInverse()).iterator();
			if (it.hasNext()) {
				return sequencer.serialize(it.next());
			}
		}
		// The result is null when the value is not an EObject or the path reaches nothing, and
		// MessageFormat prints a null argument as "null".
		return null;
	}
}
