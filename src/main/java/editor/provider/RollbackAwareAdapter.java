/*
 * Observing adapter that refuses every notification while the domain's active transaction is
 * rolling back, so changes undone by a rollback are not observed.
 */
package editor.provider;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;

public class RollbackAwareAdapter extends ObservingAdapter {

   private final InternalTransactionalEditingDomain internalDomain;

   public RollbackAwareAdapter(final TransactionalEditingDomain domain) {
      super(domain);
      // The cast requires a domain that implements InternalTransactionalEditingDomain; any other
      // domain fails with a ClassCastException.
      internalDomain = (InternalTransactionalEditingDomain) domain;
   }

   @Override
   protected boolean accepts(final Notification notification) {
      return super.accepts(notification) && !isRollingBack();
   }

   protected boolean isRollingBack() {
      final InternalTransaction tx = internalDomain.getActiveTransaction();
      return (tx != null) && tx.isRollingBack();
   }
}
