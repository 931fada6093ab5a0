package editor.provider;

import java.util.HashMap;

import org.eclipse.emf.ecore.EClass;

/**
 * A default implementation of the {@link Sequencer.ClassMap}, wrapping an
 * underlying simple map. Values may be sequencers or sequencer factories.
 */
public class EClassSequencerMap extends HashMap<EClass, Object> implements Sequencer.ClassMap {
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
	public Sequencer getSequencer(EClass eClass) {
		Sequencer result = null;

		// The lookup is by exact class only, so a subclass does not inherit its supertype's
		// mapping.
		Object value = get(eClass);
		if (value instanceof Sequencer) {
			result = (Sequencer) value;
		} else if (value instanceof Sequencer.Factory) {
			result = ((Sequencer.Factory) value).create();
		}

		return result;
	}

}
