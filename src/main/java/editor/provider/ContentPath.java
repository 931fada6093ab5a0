package editor.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * A typed navigation path over EMF content: a sequence of steps, each a feature of a class,
 * navigated forward (from the holder to the feature's values) or inverse (from the values back to
 * the holders). It is a value object, equal to any path with the same steps.
 */
public final class ContentPath {

	/**
	 * One step of a path. The class is the holder of the feature in both directions; the steps are
	 * linked from the last segment back to the first through {@link #getNext()}.
	 */
	public static final class Step {
		final EClass eClass;
		final EStructuralFeature feature;
		final boolean inverse;
		/**
		 * Points to the previous step and is null for the first, so a path is read from its end.
		 */
		final Step next;

		Step(EClass eClass, EStructuralFeature feature, boolean inverse, Step next) {
			this.eClass = Objects.requireNonNull(eClass, "eClass");
			this.feature = Objects.requireNonNull(feature, "feature");
			this.inverse = inverse;
			this.next = next;
		}

		public EClass getEClass() {
			return eClass;
		}

		public EStructuralFeature getFeature() {
			return feature;
		}

		public boolean isInverse() {
			return inverse;
		}

		/** The step before this one, or null for the first step. */
		public Step getNext() {
			return next;
		}

		public EReference getEOpposite() {
			return feature instanceof EReference ? ((EReference) feature).getEOpposite() : null;
		}

		/** Whether the step leads to objects a path can go on from, that is, it is a reference. */
		public boolean isNavigable() {
			return feature instanceof EReference;
		}

		EClass getSourceClass() {
			// An inverse step starts at the reference's target type, since it goes from values
			// back to holders.
			return inverse ? ((EReference) feature).getEReferenceType() : eClass;
		}

		EClassifier getTargetType() {
			return inverse ? eClass : feature.getEType();
		}

		/** Adds the objects this step reaches from {@code object} to {@code result}. */
		void navigate(EObject object, Notifier scope, Collection<Object> result) {
			navigate(inverse, object, scope, result);
		}

		/** Adds the objects this step comes from to reach {@code object} to {@code result}. */
		void back(EObject object, Collection<Object> result) {
			navigate(!inverse, object, null, result);
		}

		/**
		 * The direction is a parameter so that back can navigate opposite to the step's own
		 * direction.
		 */
		private void navigate(boolean inverse, EObject object, Notifier scope, Collection<Object> result) {
			if (!inverse) {
				if (eClass.isInstance(object)) {
					Object value = object.eGet(feature);
					if (feature.isMany()) {
						// A many-valued feature adds its whole list; a single-valued one adds only
						// a non-null value.
						result.addAll((Collection<?>) value);
					} else if (value != null) {
						result.add(value);
					}
				}
				return;
			}
			// Attribute values cannot lead back to holders, so an inverse step over an attribute
			// adds nothing.
			if (!(feature instanceof EReference)) {
				return;
			}
			EReference reference = (EReference) feature;
			if (!reference.getEReferenceType().isInstance(object)) {
				return;
			}
			// Holders are found in the cheapest available way: the opposite, then the container,
			// then a cross-reference search.
			EReference opposite = reference.getEOpposite();
			if (opposite != null) {
				Object value = object.eGet(opposite);
				if (opposite.isMany()) {
					for (Object holder : (Collection<?>) value) {
						addHolder(holder, result);
					}
				} else {
					addHolder(value, result);
				}
			} else if (reference.isContainment()) {
				// The object's container counts only when the object sits in this very
				// containment.
				if (object.eContainmentFeature() == reference) {
					addHolder(object.eContainer(), result);
				}
			} else {
				for (Setting setting : findReferrers(object, scope)) {
					if (setting.getEStructuralFeature() == reference) {
						addHolder(setting.getEObject(), result);
					}
				}
			}
		}

		private void addHolder(Object holder, Collection<Object> result) {
			if (eClass.isInstance(holder)) {
				result.add(holder);
			}
		}

		/**
		 * The references to {@code object} from a cross-reference adapter on it, otherwise from
		 * the scope, which defaults to the object's resource set, resource or root.
		 */
		private static Collection<Setting> findReferrers(EObject object, Notifier scope) {
			ECrossReferenceAdapter adapter = ECrossReferenceAdapter.getCrossReferenceAdapter(object);
			if (adapter != null) {
				// False leaves proxies among the referrers unresolved.
				return adapter.getInverseReferences(object, false);
			}
			if (scope == null) {
				Resource resource = object.eResource();
				// The widest scope the object belongs to is used: its resource set, else its
				// resource, else its root.
				scope = resource == null ? EcoreUtil.getRootContainer(object)
						: resource.getResourceSet() != null ? resource.getResourceSet() : resource;
			}
			// This scans the scope's whole content tree on every call.
			return EcoreUtil.UsageCrossReferencer.find(object, Collections.singleton(scope));
		}
	}

	/**
	 * Builds a path step by step from its source.
	 */
	public static final class Builder {
		private Step last;
		private boolean inclusive;

		Builder() {
		}

		/** Sets whether the objects a path passes through count as its targets too. */
		public Builder inclusive(boolean inclusive) {
			this.inclusive = inclusive;
			return this;
		}

		/** Adds a step from objects of {@code eClass} to the values of their {@code feature}. */
		public Builder add(EClass eClass, EStructuralFeature feature) {
			last = new Step(eClass, feature, false, last);
			return this;
		}

		/**
		 * Adds a step from the objects {@code reference} refers to back to the objects of
		 * {@code eClass} that refer to them.
		 */
		public Builder addInverse(EClass eClass, EReference reference) {
			last = new Step(eClass, reference, true, last);
			return this;
		}

		public ContentPath build() {
			return new ContentPath(last, inclusive);
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	private final Step lastSegment;
	private final boolean inclusive;
	/** The steps from the source to the target. */
	private final List<Step> steps;

	ContentPath(Step lastSegment, boolean inclusive) {
		this.lastSegment = lastSegment;
		this.inclusive = inclusive;
		List<Step> list = new ArrayList<>();
		// The steps are inserted at the front while walking back, so add(A, f) followed by add(B,
		// g) gives [A.f, B.g].
		for (Step s = lastSegment; s != null; s = s.next) {
			list.add(0, s);
		}
		this.steps = Collections.unmodifiableList(list);
	}

	public boolean isInclusive() {
		return inclusive;
	}

	public Step getLastSegment() {
		return lastSegment;
	}

	List<Step> getSteps() {
		return steps;
	}

	/** The class of the objects the path starts from. */
	public EClass getSourceClass() {
		// Requires at least one step.
		return steps.get(0).getSourceClass();
	}

	/** The type of the objects the path ends at. */
	public EClassifier getTargetType() {
		return lastSegment.getTargetType();
	}

	/**
	 * Whether going back along the path may lead from one object to several; a reference without
	 * an opposite, whose inverse is not known from its declaration, counts as {@code unknownAsMany}.
	 */
	public boolean isInverseMany(boolean unknownAsMany) {
		for (Step step : steps) {
			boolean many;
			// Going back over an inverse step follows the feature forward, so the feature's
			// multiplicity counts. A containment has one container.
			if (step.inverse) {
				many = step.feature.isMany();
			} else if (step.getEOpposite() != null) {
				many = step.getEOpposite().isMany();
			} else if (step.feature instanceof EReference && ((EReference) step.feature).isContainment()) {
				many = false;
			} else {
				many = unknownAsMany;
			}
			if (many) {
				return true;
			}
		}
		return false;
	}

	/** This path, navigated from its source to its targets. */
	public ContentPath getForward() {
		return this;
	}

	/** The path back from this path's targets to its sources. */
	public ContentPath getInverse() {
		// this path's last segment, flipped, becomes the first step of the inverse
		Step last = null;
		// For a path [A.f, B.g] this builds [B.g inverse, A.f inverse]; each new step links to the
		// one built before it.
		for (Step s = lastSegment; s != null; s = s.next) {
			last = new Step(s.eClass, s.feature, !s.inverse, last);
		}
		return new ContentPath(last, inclusive);
	}

	/**
	 * Collects the targets of this path from {@code source} into a set of the supplier; with an
	 * inclusive path also the objects on the way. Inverse steps over references without an
	 * opposite search the {@code scope} for referrers, or the source's resource set when null.
	 */
	@SuppressWarnings("unchecked")
	public <S extends Set<?>> S collectTargets(EObject source, Notifier scope, Supplier<S> factory) {
		Collection<Object> result = (Collection<Object>) factory.get();
		Collection<Object> current = Collections.singleton(source);
		for (Step step : steps) {
			// A LinkedHashSet drops objects reached in several ways and keeps the order they were
			// found in.
			Collection<Object> next = new LinkedHashSet<>();
			for (Object object : current) {
				// Non-model values, such as attribute values, end navigation; they count only as
				// results.
				if (object instanceof EObject) {
					step.navigate((EObject) object, scope, next);
				}
			}
			// An inclusive path adds the objects of every step; otherwise only those of the last
			// step are added.
			if (inclusive || step == lastSegment) {
				result.addAll(next);
			}
			current = next;
		}
		return (S) result;
	}

	/** The targets of this path from all the sources. */
	public Set<Object> navigate(Collection<? extends EObject> sources) {
		Set<Object> result = new LinkedHashSet<>();
		for (EObject source : sources) {
			result.addAll(collectTargets(source, null, LinkedHashSet::new));
		}
		return result;
	}

	/** The model objects among the given objects. */
	public Set<EObject> filterObjects(Collection<?> objects) {
		Set<EObject> result = new LinkedHashSet<>();
		for (Object object : objects) {
			if (object instanceof EObject) {
				result.add((EObject) object);
			}
		}
		return result;
	}

	/**
	 * The source this path reaches {@code target} from, the first found when there are several,
	 * or null when there is none.
	 */
	public EObject resolveOwner(EObject target) {
		// The first model object found wins, in the order the step values are visited.
		for (Object owner : getInverse().collectTargets(target, null, LinkedHashSet::new)) {
			if (owner instanceof EObject) {
				return (EObject) owner;
			}
		}
		return null;
	}

	/**
	 * The targets of this path from {@code source} that the {@code inverse} path leads back to
	 * {@code source} from.
	 */
	public Iterable<?> resolve(EObject source, ContentPath inverse) {
		List<Object> result = new ArrayList<>();
		for (Object target : collectTargets(source, null, LinkedHashSet::new)) {
			// A target is kept only if the inverse path reaches the source from it again.
			if (target instanceof EObject
					&& inverse.collectTargets((EObject) target, null, LinkedHashSet::new).contains(source)) {
				result.add(target);
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ContentPath)) {
			return false;
		}
		ContentPath other = (ContentPath) obj;
		if (inclusive != other.inclusive || steps.size() != other.steps.size()) {
			return false;
		}
		for (int i = 0; i < steps.size(); i++) {
			Step a = steps.get(i);
			Step b = other.steps.get(i);
			// Classes and features compare by identity, matching the identity hash codes Ecore
			// objects use.
			if (a.eClass != b.eClass || a.feature != b.feature || a.inverse != b.inverse) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = Boolean.hashCode(inclusive);
		for (Step step : steps) {
			// Each step's class, feature and direction are mixed in path order, so reordered steps
			// hash differently.
			hash = 31 * (31 * (31 * hash + step.eClass.hashCode()) + step.feature.hashCode())
					+ Boolean.hashCode(step.inverse);
		}
		return hash;
	}
}
