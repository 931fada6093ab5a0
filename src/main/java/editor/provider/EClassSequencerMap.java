package editor.provider;

import java.util.HashMap;

import org.eclipse.emf.ecore.EClass;

/**
 * A default implementation of the {@link ValueSequencer.SequencerMap}, wrapping an
 * underlying simple map. Values may be sequencers or sequencer factories.
 */
public class EClassSequencerMap extends HashMap<EClass, Object> implements ValueSequencer.SequencerMap {
	private static final long serialVersionUID = 1L;

	/**
	 * Initializes me without any mappings.
	 */
	public EClassSequencerMap() {
		super();
	}

	/**
	 * A factory value creates a new sequencer on every lookup, while a sequencer value is shared.
	 * A missing or other kind of value gives null.
	 */
	@Override
	public ValueSequencer getSequencer(EClass eClass) {
		ValueSequencer result = null;

		// The lookup is by exact class only, so a subclass does not inherit its supertype's
		// mapping.
		Object value = get(eClass);
		if (value instanceof ValueSequencer) {
			result = (ValueSequencer) value;
		} else if (value instanceof ValueSequencer.SequencerProvider) {
			result = ((ValueSequencer.SequencerProvider) value).getSequencer();
		}

		return result;
	}

}
