package editor.provider;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * An implementation of {@link ValueSequencer} that looks up an object
 * along a {@link ContentPath content path} and sequences the object against
 * its siblings.
 */
public class PathSequencer
		extends ValueSequencer.AbstractSequencer {

	final ContentPath path;
	final Comparator<Object> comparator;
	final Set<ContentPath> paths;

	/**
	 * Initializes me with a path, a comparator for the path's context, and a starting index.
	 *  
	 * @param path
	 *     the path with which to link up features
	 * @param extraPaths
	 *     alternative paths, if the first one does not connect to an object
	 * @param comparator
	 *     an optional comparator for the objects found at the head of the {@code path}
	 * @param index
	 *     the starting point of the sequence
	 */
	protected PathSequencer(ContentPath path, Set<ContentPath> extraPaths, Comparator<Object> comparator, int index) {
		super(index);

		this.path = path;
		this.comparator = comparator;

		// With no extra paths a singleton set is used; otherwise a union view is used, which
		// reflects the extra-paths set rather than a copy of it.
		if (extraPaths.isEmpty()) {
			paths = Collections.singleton(path);
		} else {
			paths = Sets.union(Collections.singleton(path), extraPaths);
		}
	}

	/**
	 * Initializes me without a context comparison and using the default index.
	 * 
	 * @param path
	 *     the path with which to link up features
	 */
	public static PathSequencer forPath(ContentPath path) {
		return builder(path).build();
	}

	/**
	 * Initializes me without a context comparison but starting the sequence at a given index.
	 * 
	 * @param path
	 *     the path with which to link up features
	 * @param startingIndex
	 *     the starting point of the sequence
	 */
	public static PathSequencer forPathAt(ContentPath path, int startingIndex) {
		return builder(path).withIndex(startingIndex).build();
	}

	/**
	 * Starts a builder for a path sequencer that will visit the objects reachable
	 * on the given {@code path} object.
	 * 
	 * @param path
	 *            the path to use in my sequencing operation
	 * @return a builder for more complex sequencers
	 */
	public static Builder builder(ContentPath path) {
		return new Builder(path);
	}

	/**
	 * The roots are found by walking each path, the primary one first, backward from the target, and
	 * the first root whose forward collection on that path contains the target decides the index.
	 * Example: target at position 2 and start index 1 gives 3. Null means the target is not reached,
	 * or the input is not an EObject.
	 */
	@Override
	public Object serialize(Object object) {
		if (object instanceof EObject) {
			EObject target = (EObject) object;

			// The primary path is searched first, then the extra paths.
			for (ContentPath nextPath : paths) {
				for (EObject root : collectEObjects(nextPath, target)) {
					// is my target there in the root?
					int index = Iterables.indexOf(sortedIterable(collectObjects(nextPath, root), comparator), Predicates.<Object>equalTo(target));
					if (index >= 0) {
						return index + getPriority();
					}
				}
			}
		}

		return null;
	}

	@Override
	public Set<ContentPath> getFeatures() {
		return paths;
	}

	Set<Object> collectObjects(ContentPath path, EObject context) {
		// A LinkedHashSet keeps traversal order, which is the sequence order when there is no
		// comparator.
		return path.getForward().collectTargets(context, null, LinkedHashSet::new);
	}

	Set<EObject> collectEObjects(ContentPath path, EObject context) {
		return path.getInverse().collectTargets(context, null, LinkedHashSet::new);
	}

	Iterable<Object> sortedIterable(Set<Object> candidates, Comparator<Object> comparator) {
		// Unsorted or trivial sets are returned as they are, avoiding a copy.
		if ((comparator == null) || (candidates.size() < 2)) {
			return candidates;
		}

		// need to sort a copy of the set, as it doesn't
		// support a list-style sort-self operation
		List<Object> result = Lists.newArrayList(candidates);
		result.sort(comparator);
		return result;
	}

	/**
	 * A builder for path sequencers with more complex options.
	 */
	public static class Builder {
		final ContentPath path;
		Set<ContentPath> extraPaths;
		Comparator<Object> comparator;
		int index;

		Builder(ContentPath path) {
			super();

			this.path = Objects.requireNonNull(path, "path"); //$NON-NLS-1$
			// An empty immutable set is the sentinel; addPath replaces it with a mutable set on
			// first use.
			this.extraPaths = Collections.emptySet();
		}

		/**
		 * Adds an alternative {@code path} head to the objects to which I sequence.  If the
		 * primary head path does not exist for the object to be sequenced, I consider the
		 * objects on this alternative path.
		 * 
		 * @param path
		 *            another path to consider in case the primary path does not reach any object from the
		 *            sequenced one
		 * @return this for convenience
		 */
		public Builder addPath(ContentPath path) {
			// The shared empty set cannot be added to, so it is swapped for a mutable set first.
			if (extraPaths.isEmpty()) {
				extraPaths = new HashSet<>();
			}

			extraPaths.add(path);

			return this;
		}

		/**
		 * Sets the comparator to apply to the set of head elements of my content path.
		 * 
		 * @param comparator
		 *            a comparator for the {@link #path head elements}, or {@code null} to impose
		 *            no particular ordering
		 * @return this for convenience
		 */
		public Builder withComparator(Comparator<Object> comparator) {
			this.comparator = comparator;
			return this;
		}

		/**
		 * Sets the starting index to use for the sequence.
		 * 
		 * @param index
		 *            the index from which to start the sequence
		 * @return this for convenience
		 */
		public Builder withIndex(int index) {
			// The index defaults to 0 when this is never called.
			this.index = index;
			return this;
		}

		/**
		 * Builds a path sequencer with my configurations.
		 * 
		 * @return a new path sequencer
		 */
		public PathSequencer build() {
			// The extra-paths set is passed as is, so calling addPath after build still changes
			// the paths of the built sequencer when it holds a union view.
			return new PathSequencer(path, extraPaths, comparator, index);
		}
	}

}
