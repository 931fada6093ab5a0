/*
 * Validates EMF model objects in a transaction of the job's domain and gathers every finding into
 * one diagnostic, which run turns into a job status. The targets may be objects, resources or
 * resource sets. validate walks either their whole containment trees or only their top-level
 * objects, validating each object on its own because the diagnostician is told not to descend. A
 * rough object count drives progress reporting, and a cancelled monitor ends the walk with a
 * cancel result.
 */
package editor.provider;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;

import net.dalvavo.emf.edit.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.emf.ecore.util.EObjectValidator;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.osgi.util.NLS;

/**
 * A job that runs an EMF instance-model validation, possibly recursively on the
 * model objects and resources rooted at the target objects.
 */
public class ValidationJob extends TransactionalJob {

	protected final Collection<?> objects;
	protected EValidator.Registry validatorRegistry;
	protected boolean validateRecursively = true;

	public ValidationJob( TransactionalEditingDomain domain, String name, Collection<?> objects ) {
		super( domain, name );
		this.objects = Objects.requireNonNull( objects, "objects" );
	}

	/**
	 * Falls back to the global validator registry on first use.
	 */
	public EValidator.Registry getValidatorRegistry() {
		if ( validatorRegistry == null ) {
			validatorRegistry = EValidator.Registry.INSTANCE;
		}
		return validatorRegistry;
	}

	public void setValidatorRegistry( EValidator.Registry registry ) {
		this.validatorRegistry = Objects.requireNonNull( registry, "validatorRegistry" );
	}

	public boolean isValidateRecursively() {
		return validateRecursively;
	}

	/**
	 * Set whether validation will include all descendant objects (but not other
	 * resources reachable from the target {@code objects} passed in the
	 * constructor).
	 *
	 * @param validateRecursively
	 *            default is {@code true} (i.e., validate the entire containment
	 *            tree rooted at the target objects)
	 */
	public void setValidateRecursively( boolean validateRecursively ) {
		this.validateRecursively = validateRecursively;
	}

	public Diagnostic validate( IProgressMonitor monitor ) {
		final SubMonitor progress = SubMonitor.convert( monitor, 100 );
		progress.setTaskName( Messages.EValidatorJob_preparationTask );

		final boolean recursive = isValidateRecursively();
		final BasicDiagnostic diagnostic = createDiagnostic();
		final Diagnostician diagnostician = createDiagnostician();

		final Map<Object, Object> context = createContext( diagnostician );
		final Collection<EObject> roots = collectRoots();
		// In recursive mode only roots not contained in another root are kept, and the walk
		// removes each one as it reaches it.
		final Collection<EObject> remainingRoots = recursive ? EcoreUtil.filterDescendants( roots ) : roots;
		// The recursive total is only an estimate from countObjects; otherwise it is the number of
		// distinct roots.
		final int total = recursive ? countObjects() : remainingRoots.size();

		// Each object is handed to the diagnostician alone, since the iterator below already
		// visits the descendants.
		context.put( Diagnostician.VALIDATE_RECURSIVELY, false );

		progress.worked( 1 );
		progress.beginTask( Messages.EValidatorJob_preparationTask, total );

		final Iterator<?> contentsIter = recursive ? EcoreUtil.getAllContents( objects, true ) : roots.iterator();
		for ( int count = 0; contentsIter.hasNext(); ) {
			Object next = contentsIter.next();
			if ( next instanceof EObject ) {
				// count grows only while below total, and the label refreshes when the value
				// before the increment is a multiple of 100, e.g. showing 1, 101, 201 of total;
				// past an underestimated total the label stays as it was.
				if ( ( count < total ) && ( count++ % 100 == 0 ) ) {
					progress.setTaskName( NLS.bind( Messages.EValidatorJob_validationTask, count, total ) );
				}

				EObject eObject = (EObject) next;
				if ( recursive ) {
					// An object already recorded as root in the context is still validated, but
					// its contents are skipped; reaching one of the filtered top-level roots
					// clears the recorded root.
					if ( context.get( EObjectValidator.ROOT_OBJECT ) == eObject ) {
						// Skip the contents of the object recorded as root in the context
						( (TreeIterator<?>) contentsIter ).prune();
					} else if ( remainingRoots.remove( eObject ) ) {
						// A new root: forget the previously recorded one
						context.remove( EObjectValidator.ROOT_OBJECT );
					}
				} else {
					// Without recursion each root is validated with no root carried over from the
					// previous one.
					context.remove( EObjectValidator.ROOT_OBJECT );
				}

				validateObject( diagnostician, eObject, diagnostic, context );
				progress.worked( 1 );
				// Cancellation is checked after each object and returns the shared cancel
				// diagnostic, discarding what was gathered.
				if ( progress.isCanceled() ) {
					return Diagnostic.CANCEL_INSTANCE;
				}
			}
		}

		progress.done();
		return diagnostic;
	}

	@Override
	protected IStatus run( final IProgressMonitor monitor ) {
		return runStatusInTransaction( () -> {
			Diagnostic diagnostic = validate( monitor );
			// Identity check against the shared cancel instance returned by validate, mapped to
			// the job framework's cancel status.
			if ( diagnostic == Diagnostic.CANCEL_INSTANCE ) {
				return Status.CANCEL_STATUS;
			} else {
				return BasicDiagnostic.toIStatus( diagnostic );
			}
		} );
	}

	protected void validateObject( Diagnostician diagnostician, EObject eObject, BasicDiagnostic diagnostic,
			Map<Object, Object> context ) {
		diagnostician.validate( eObject.eClass(), eObject, diagnostic, context );
	}

	protected BasicDiagnostic createDiagnostic() {
		return new BasicDiagnostic();
	}

	protected Diagnostician createDiagnostician() {
		return new Diagnostician( getValidatorRegistry() );
	}

	protected Map<Object, Object> createContext( Diagnostician diagnostician ) {
		Map<Object, Object> result = diagnostician.createDefaultContext();
		// The diagnostician itself serves as the fallback label provider for messages.
		result.put( EValidator.SubstitutionLabelProvider.class, new ValidationLabelProvider( diagnostician ) );
		return result;
	}

	/**
	 * Descends through resource sets and plain resources, adds the ID map size of each XML
	 * resource without walking it, and prunes at every other object. The result is floored at the
	 * number of targets: one XML resource with 250 mapped objects gives 250, while two bare
	 * EObjects give 0 and so 2.
	 */
	private int countObjects() {
		// An estimate of the number of objects to validate
		int result = 0;

		for ( TreeIterator<?> iter = EcoreUtil.getAllContents( objects, true ); iter.hasNext(); ) {
			Object next = iter.next();
			if ( next instanceof XMLResourceImpl ) {
				// Count the resource's ID map instead of iterating its contents
				XMLResourceImpl xmlResource = (XMLResourceImpl) next;
				result += xmlResource.getEObjectToIDMap().size();
				iter.prune();
				continue;
			} else if ( next instanceof EObject ) {
				iter.prune();
			}
		}

		return Math.max( result, objects.size() );
	}

	private Collection<EObject> collectRoots() {
		Collection<EObject> result = new LinkedHashSet<>();

		// The set drops duplicates while keeping order; targets of any other type are ignored.
		for ( Object next : objects ) {
			if ( next instanceof EObject ) {
				result.add( (EObject) next );
			} else if ( next instanceof Resource ) {
				result.addAll( ( (Resource) next ).getContents() );
			} else if ( next instanceof ResourceSet ) {
				for ( Resource res : ( (ResourceSet) next ).getResources() ) {
					result.addAll( res.getContents() );
				}
			}
		}

		return result;
	}

	private static class ValidationLabelProvider implements EValidator.SubstitutionLabelProvider {

		final EValidator.SubstitutionLabelProvider delegate;

		public ValidationLabelProvider( EValidator.SubstitutionLabelProvider delegate ) {
			this.delegate = delegate;
		}

		@Override
		public String getObjectLabel( EObject eObject ) {
			// Features get the delegate's feature label; other objects prefer the qualified text
			// from ItemLabels and fall back to the delegate when that is null.
			if ( eObject instanceof EStructuralFeature ) {
				return getFeatureLabel( (EStructuralFeature) eObject );
			}

			String result = ItemLabels.getQualifiedText( eObject );
			return ( result != null ) ? result : delegate.getObjectLabel( eObject );
		}

		@Override
		public String getFeatureLabel( EStructuralFeature feature ) {
			return delegate.getFeatureLabel( feature );
		}

		@Override
		public String getValueLabel( EDataType eDataType, Object value ) {
			return delegate.getValueLabel( eDataType, value );
		}

	}
}
