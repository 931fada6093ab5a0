package editor.provider;

import java.util.Objects;

import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * <p>
 * A scheduling rule based in serializing Jobs on a common {@link Notifier}.
 * Since EMF's notifiers have an inherent hierarchical characteristic,
 * this implementation applies that understanding to how it handles
 * jobs doing work on specific notifiers and their subordinates.
 * </p>
 * <ul>
 * <li>{@link #contains(ISchedulingRule)} is true if this rule's notifier is the
 * 		same as or an ancestor of the other rule's notifier: an {@link EObject}
 * 		contains its descendants, a {@link Resource} the objects in it, and a
 * 		{@link ResourceSet} its resources and their objects</li>
 * <li>{@link #isConflicting(ISchedulingRule)} is true if either rule contains
 * 		the other</li>
 * </ul>
 * <p>
 * Note that this implementation allows for the rule to be set on an {@code EObject}
 * that has yet to be added to a {@code Resource}.
 * </p>
 *
 */
public class NotifierSchedulingRule implements ISchedulingRule {

	private final Notifier notifier;

	public NotifierSchedulingRule( EObject eObject ) {
		this.notifier = Objects.requireNonNull( eObject, "eObject" );
	}

	public NotifierSchedulingRule( Resource resource ) {
		this.notifier = Objects.requireNonNull( resource, "resource" );
	}

	public NotifierSchedulingRule( ResourceSet resourceSet ) {
		this.notifier = Objects.requireNonNull( resourceSet, "resourceSet" );
	}

	@Override
	public boolean contains( ISchedulingRule anotherRule ) {
		if ( this == anotherRule ) {
			return true;
		} else if ( anotherRule instanceof MultiRule ) {
			// Every child must be contained; one uncontained child makes the whole MultiRule
			// uncontained.
			for ( ISchedulingRule rule : ( ( MultiRule ) anotherRule ).getChildren() ) {
				if ( !contains( rule ) ) {
					return false;
				}
			}
			// Also true if the MultiRule has no children
			return true;
		} else if ( anotherRule instanceof NotifierSchedulingRule ) {
			return overlaps( this.notifier, ( (NotifierSchedulingRule) anotherRule ).notifier );
		} else {
			return false;
		}
	}

	@Override
	public boolean isConflicting( ISchedulingRule anotherRule ) {
		if ( this == anotherRule ) {
			return true;
		} else if ( anotherRule instanceof MultiRule ) {
			// A single conflicting child is enough for the MultiRule to conflict.
			for ( ISchedulingRule rule : ( ( MultiRule ) anotherRule ).getChildren() ) {
				if ( isConflicting( rule ) ) {
					return true;
				}
			}
			// No conflict if the MultiRule has no children
			return false;
		} else if ( anotherRule instanceof NotifierSchedulingRule ) {
			NotifierSchedulingRule other = (NotifierSchedulingRule) anotherRule;
			// Checking both directions makes conflict symmetric, so an ancestor and a descendant
			// block each other.
			return overlaps( this.notifier, other.notifier ) || overlaps( other.notifier, this.notifier );
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + "[notifier=" + notifier + "]";
	}

	@Override
	public int hashCode() {
		return notifier.hashCode();
	}

	@Override
	public boolean equals( Object obj ) {
		if ( obj == this ) {
			return true;
		}

		if ( !( obj instanceof NotifierSchedulingRule ) ) {
			return false;
		}

		NotifierSchedulingRule other = (NotifierSchedulingRule) obj;
		// Two rules on equal but distinct notifiers stay unequal, matching hashCode of the same
		// notifier.
		return notifier == other.notifier; // Just identity, not logical equivalence
	}

	/**
	 * True when other is self or lies under it; the caller swaps arguments for the reverse check.
	 */
	static boolean overlaps( Notifier self, Notifier other ) {
		// Only EObject, Resource and ResourceSet need to be handled
		// as the constructors accept no other notifiers
		if ( self == other ) {
			return true;
		} else if ( self instanceof EObject ) {
			if ( other instanceof EObject ) {
				return EcoreUtil.isAncestor( (EObject) self, (EObject) other );
			} else {
				return false;
			}
		} else if ( self instanceof Resource ) {
			if ( other instanceof EObject ) {
				// A detached EObject has a null resource and so never matches.
				return self == ( (EObject) other ).eResource();
			} else {
				return false;
			}
		} else {
			if ( other instanceof EObject ) {
				Resource res = ( (EObject) other ).eResource();
				// An EObject not yet in a resource belongs to no resource set, so it never
				// overlaps one.
				if ( res != null ) {
					return self == res.getResourceSet();
				}
			} else if ( other instanceof Resource ) {
				return self == ( (Resource) other ).getResourceSet();
			}

			return false;
		}
	}

}
