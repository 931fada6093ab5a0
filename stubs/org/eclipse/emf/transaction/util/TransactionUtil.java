// Replacement for this project of EMF Transaction (org.eclipse.emf.transaction).
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class TransactionUtil {

	/** The transactional domain of the object's resource set, or {@code null}. */
	public static TransactionalEditingDomain getEditingDomain(EObject eObject) {
		EditingDomain domain = AdapterFactoryEditingDomain.getEditingDomainFor(eObject);
		return domain instanceof TransactionalEditingDomain ? (TransactionalEditingDomain) domain : null;
	}

	/** The domain itself if it is an {@code adapterType}, otherwise {@code null}. */
	public static <T> T getAdapter(TransactionalEditingDomain domain, Class<? extends T> adapterType) {
		// Ignores Adaptable domains, unlike EMF Transaction, which asks them.
		return adapterType.isInstance(domain) ? adapterType.cast(domain) : null;
	}
}
