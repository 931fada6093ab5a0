package editor.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.change.ChangeKind;
import org.eclipse.emf.edit.command.AbstractOverrideableCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Command which reports (and can execute, if invoked) the changes necessary to
 * synchronize an {@link EList}. A change set is computed, employing
 * {@link ChangeKind#ADD_LITERAL}, {@link ChangeKind#MOVE_LITERAL} and {@link
 * ChangeKind#REMOVE_LITERAL} changes, which bring the list into the order of
 * the new values, which are given as an 'iterable' collection of those values.
 */
public class SynchronizeListCommand extends AbstractOverrideableCommand {

  /** Owner of the feature to be synchronized. */
  protected EObject owner;

  /** The feature to be synchronized. */
  protected EStructuralFeature feature;

  /** The current values of the list to be synchronized. */
  protected EList<Object> ownerList;

  /** The target values for the list to be synchronized. */
  protected Iterable<?> newValues;

  /**
   * The changes necessary to synchronize, computed when the command is
   * prepared, in the order in which they are applied.
   */
  protected List<ListChange> changes;

  /**
   * Initializes me with a domain in which I execute.
   *
   * @param domain       my editing domain
   * @param owner        the owner of the feature to be synchronized
   * @param feature      the feature to be synchronized
   * @param newValues    the new values to which the feature is to be
   *                     synchronized
   */
  public SynchronizeListCommand(EditingDomain domain, EObject owner, EStructuralFeature feature, Iterable<?> newValues) {
    super(domain, "SynchronizeListCommand", "Synchronize list with the particular collection");

    this.owner = owner;
    this.feature = feature;
    this.newValues = newValues;

    // Resolved once here, so later changes to the owner's feature value are not followed by this
    // command.
    ownerList = getOwnerList(owner, feature);
  }

  /**
   * Create a command to synchronize a particular list object directly.
   *
   * @param domain    my editing domain
   * @param ownerList the list to be synchronized
   * @param newValues the new values to which the list is to be synchronized
   */
  @SuppressWarnings("unchecked")
  public SynchronizeListCommand(EditingDomain domain, EList<?> ownerList, Iterable<?> newValues) {
    super(domain, "SynchronizeListCommand", "Synchronize list with the particular collection");

    this.newValues = newValues;
    // With this constructor owner and feature stay null; prepare() then skips the read-only check
    // and affected objects hold a single null.
    this.ownerList = (EList<Object>) ownerList;
  }

  /**
   * Queries my editing domain.
   *
   * @return the editing domain in which I execute
   */
  public EditingDomain getDomain() {
    return domain;
  }

  /**
   * Queries the owner object of the feature being synchronized.
   *
   * @return my specified owner object
   */
  public EObject getOwner() {
    return owner;
  }

  /**
   * Queries my feature to be synchronized.
   *
   * @return my specified feature
   */
  public EStructuralFeature getFeature() {
    return feature;
  }

  /**
   * Queries the list to be synchronized.
   *
   * @return my feature's list in the {@link #getOwner}
   */
  public EList<?> getList() {
    return ownerList;
  }

  /**
   * Queries the new values to which my list is to be synchronized.
   *
   * @return my new values
   */
  public Iterable<?> getNewValues() {
    return newValues;
  }

  /**
   * Queries the changes necessary to synchronize my feature's list.
   *
   * @return the changes to be made to synchronize my list
   * @see #changes
   */
  public List<ListChange> getChanges() {
    return changes;
  }

  // Command protocol

  public Collection<?> doGetAffectedObjects() {
    return Collections.singleton(owner);
  }

  public Collection<?> doGetResult() {
    return getChanges();
  }

  public void doExecute() {
    // The changes carry indices valid only in this order, each relative to the list after the
    // previous changes.
    int size = changes.size();
    for (int i = 0; i < size; i++) {
      ListChange change = changes.get(i);
      switch (change.kind) {
        case ADD_LITERAL:
          ownerList.add(change.newIndex, change.value);
          break;

        case REMOVE_LITERAL:
          ownerList.remove(change.oldIndex);
          break;

        case MOVE_LITERAL:
          // EList.move takes the target index first and the source index second.
          ownerList.move(change.newIndex, change.oldIndex);
          break;

        default:
          break;
      }
    }
  }

  public void doUndo() {
    int size = changes.size();
    // Undo walks the changes backwards and applies each inverse, so every index again refers to
    // the list state it was computed for.
    while (size-- > 0) {
      ListChange change = changes.get(size);
      switch (change.kind) {
        case ADD_LITERAL:
          ownerList.remove(change.newIndex);
          break;

        case REMOVE_LITERAL:
          ownerList.add(change.oldIndex, change.value);
          break;

        case MOVE_LITERAL:
          ownerList.move(change.oldIndex, change.newIndex);
          break;

        default:
          break;
      }
    }
  }

  public void doRedo() {
    doExecute();
  }

  @Override
  protected boolean prepare() {
    if ((owner != null) && domain.isReadOnly(owner.eResource())) {
      return false;
    }

    if ((ownerList == null) || (newValues == null)) {
      return false;
    }

    this.changes = computeChanges();
    // computeChanges() is run a second time only for the emptiness test; it builds fresh change
    // objects from the unchanged list, so the result matches the stored changes.
    return !computeChanges().isEmpty();
  }

  // Synchronization algorithm

  /**
   * Compute the set of changes to synchronize my feature's list from the
   * current list state to the new state.
   *
   * @return the set of changes to synchronize the lists. If the list is already
   * synchronized, then the returned list is empty
   */
  protected List<ListChange> computeChanges() {
    // 1) Build the chain of changes: removals of the current values that have
    //    no equal new value, followed by moves and adds in the order of the
    //    new values
    ListChange dummy = buildChangeList();

    // 2) Replay the chain on a working copy of the list to compute the indices

    ListChange tail;
    ListChange change;

    // Working copy that compares its elements by identity
    EList<Object> list = new BasicEList.FastCompare<>(ownerList);

    List<ListChange> changeList = new ArrayList<>();

    // Target index of the next added or moved value
    int newOrdinal = 0;

    // Number of removals so far, by which the original indices of later
    // removals are shifted
    int numberOfRemoves = 0;

    tail = dummy;
    // Removals come first in the chain, so by the time moves and adds are reached every unmatched
    // value is already gone and each position below newOrdinal is final.
    while ((change = tail.next) != null) { 
      ListChange tailChange = tail;
      tail = change;      
      
      tailChange.next = null; // Unlink the processed change from the chain
      
      switch (change.kind) {
        case ADD_LITERAL:
        {
          change.newIndex = newOrdinal;
          list.add(change.newIndex, change.value);
          changeList.add(change);
          break;
        }

        case MOVE_LITERAL:
          int moveIndex = list.indexOf(change.value);
          change.oldIndex = moveIndex;
          
          // Every value before newOrdinal has been placed, so a moved value can only be found at
          // or after it.
          assert (newOrdinal <= moveIndex);
          
          if (newOrdinal == moveIndex) {
            // Already in place
            break;
          }
          
          change.newIndex = newOrdinal;
          list.move(change.newIndex, change.oldIndex);
          changeList.add(change);
          break;

        case REMOVE_LITERAL:
          // Removals run in ascending original order, so each earlier removal shifts later ones
          // down by one: original indices 1 and 3 become 1 and 2.
          change.oldIndex -= numberOfRemoves++;
          
          list.remove(change.oldIndex);
          changeList.add(change);
          // Removals take no position in the new order
          continue;
        
        default:
          break;                      
      }

      newOrdinal++;
    }
    
    return changeList;
  }

  /**
   * Compare two values, using the {@code equals} relation or identity as
   * {@link #useEquals()} tells.
   *
   * @param value1 a value to compare
   * @param value2 another value to compare
   *
   * @return whether to consider the values equal
   */
  protected boolean equals(Object value1, Object value2) {
    return useEquals() ? Objects.equals(value1, value2) : (value1 == value2);
  }

  /**
   * Query whether list comparison shall use the {@code equals} relation on
   * its elements, rather than identity.
   *
   * @return {@code true}
   */
  protected boolean useEquals() {
    return true;
  }

  /**
   * Builds a chain of changes behind a dummy head: removals of the current
   * values of the {@link #ownerList} that have no equal new value, followed by
   * moves of matched values and adds of further values, in the order of the
   * new values.
   *
   * @return the dummy head of the chain of changes
   */
  // First, we get all the current elements and create changes to remove them
  ListChange buildChangeList() {
    // Each current value first becomes a removal with its original index; a match among the new
    // values later turns it into a move.
    int oldIndex = 0;
    ListChange dummy = new ListChange(null, null, -1);
    
    ListChange tail = dummy;
    for (Object value : ownerList) {
      ListChange nextChange = new ListChange(ChangeKind.REMOVE_LITERAL, value, oldIndex++);
      tail.next = nextChange;
      tail = nextChange;
    }

    // Now, second, iterate the collection of new values, moving or adding as necessary
    
    ListChange appendDummy = new ListChange(null, null, -1);
    ListChange append = appendDummy;
    
    nextValue: for (Object value : newValues) {
      ListChange candidate = dummy;
      while (candidate.next != null) {
        ListChange last = candidate;
        candidate = candidate.next;
      
        // Only the first unmatched equal value is taken, so with duplicates each new value claims
        // one current occurrence, in list order.
        if (equals(value, candidate.value)) {
          // Turn the removal into a move
          candidate.kind = ChangeKind.MOVE_LITERAL;                    
          last.next = candidate.next;
          
          // The removal tail is kept valid when its last element is turned into a move, so the
          // adds can be linked behind it.
          if (tail == candidate) {
            tail = last;
          }
          
          candidate.next = null;
          append.next = candidate;
          append = candidate;
          
          continue nextValue;
        }
      }
      
      ListChange nextChange = new ListChange(ChangeKind.ADD_LITERAL, value, -1);
      append.next = nextChange;
      append = nextChange;
    }

    // Handle case if no removals remain            
    if (dummy.next == null) {
      // Just use the appends
      return appendDummy;
    }
      
    // Remaining removals are followed by the moves and adds in new-value order.
    tail.next = appendDummy.next;    
    return dummy;
  }

  /**
   * My changes represent those of an {@link EList} needed to synchronize it
   * from one set of values to another.
   */
  public static class ListChange {
   
    ChangeKind kind;
    Object value;
    int oldIndex;
    
    int newIndex;
    
    /**
     * Link in the singly linked chain used while computing changes; cleared once a change is
     * processed.
     */
    ListChange next;
    
    ListChange(ChangeKind kind, Object value, int oldIndex) {
      super();
      
      this.kind = kind;
      this.value = value;
      this.oldIndex = oldIndex;
      
      newIndex = -1;
    }
    /**
     * Queries the kind of this change.
     *
     * @return a change kind, which should be one of {@link ChangeKind#ADD_LITERAL},
     * {@link ChangeKind#MOVE_LITERAL}, or {@link ChangeKind#REMOVE_LITERAL}
     */
    public ChangeKind getKind() {
      return kind;
    }

    /**
     * Queries the value that is added, moved or removed.
     *
     * @return the value of this change
     */
    public Object getValue() {
      return value;
    }

    /**
     * Queries the index from which the value is moved or removed. This is not
     * relevant to {@linkplain ChangeKind#ADD_LITERAL adds}.
     *
     * @return the index from which the value is taken
     */
    public int getOldIndex() {
      return oldIndex;
    }

    /**
     * Queries the index to which the value is added or moved. This is not
     * relevant to {@linkplain ChangeKind#REMOVE_LITERAL removes}.
     *
     * @return the index at which the value is placed
     */
    public int getNewIndex() {
      return newIndex;
    }
    
  }

}
