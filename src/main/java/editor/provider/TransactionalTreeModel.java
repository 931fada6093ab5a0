/*
 * Guards a property tree cell editor with the transactional editing domain. Reading a property
 * value and asking whether it can be set run as tasks submitted through TransactionHelper and
 * awaited, with null and false as fallbacks on failure. Writing a value is not submitted as a
 * task; it runs on the calling thread and only when TransactionHelper.canWrite reports the domain
 * writable.
 */
package editor.provider;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionalTreeModel extends PropertyTreeCellEditor {
    private static final Logger LOG = LoggerFactory.getLogger(TransactionalTreeModel.class);

    protected final TransactionalEditingDomain domain;

    public TransactionalTreeModel(JTree tree, DefaultTreeCellRenderer cellRenderer,
            TransactionalEditingDomain domain, AdapterFactory factory) {
        super(tree, cellRenderer, factory);
        // Both constructors reject a null domain, since every read and write goes through it.
        this.domain = Objects.requireNonNull(domain, "domain");
    }

    public TransactionalTreeModel(JTree tree, DefaultTreeCellRenderer cellRenderer,
            TreeCellEditor cellEditor, TransactionalEditingDomain domain, AdapterFactory factory) {
        super(tree, cellRenderer, cellEditor, factory);
        this.domain = Objects.requireNonNull(domain, "domain");
    }

    @Override
    protected Object getPropertyValue(IItemPropertyDescriptor descr, Object userObject) {
        return runSafely(() -> loadPropertyValue(descr, userObject), null, "get property value of {0}",
                userObject);
    }

    @Override
    protected void setPropertyValue(IItemPropertyDescriptor descr, Object target, Object value) {
        if (TransactionHelper.canWrite(domain)) {
            // When the domain is not writable the call returns without any change or log entry.
            applySetValue(descr, target, value);
        }
    }

    @Override
    protected boolean canSetProperty(IItemPropertyDescriptor descr, Object userObject) {
        // A failed, cancelled or interrupted check reports the property as not settable.
        return runSafely(() -> canSetPropertyValue(descr, userObject), false,
                "get whether property can set for {0}", userObject);
    }

    protected Object loadPropertyValue(IItemPropertyDescriptor descr, Object userObject) {
        // The load, apply and check methods reach the superclass directly and are the points
        // subclasses override to change behaviour while keeping the guards.
        return super.getPropertyValue(descr, userObject);
    }

    protected void applySetValue(IItemPropertyDescriptor descr, Object target, Object value) {
        super.setPropertyValue(descr, target, value);
    }

    protected boolean canSetPropertyValue(IItemPropertyDescriptor descr, Object userObject) {
        return super.canSetProperty(descr, userObject);
    }

    <V> V runSafely(Callable<V> task, V defaultValue, String messageFormat, Object... messageParams) {
        try {
            return TransactionHelper.submit(domain, task).get();
        } catch (InterruptedException e) {
            LOG.debug("Interrupted", e);
            // Interruption is logged at debug level and answered with the default value.
            return defaultValue;
        } catch (CancellationException e) {
            LOG.debug("Cancelled: " + MessageFormat.format(messageFormat, messageParams), e);
            return defaultValue;
        } catch (ExecutionException e) {
            // The cause thrown by the task is logged at warn level with the formatted message, for
            // example "Failed: get property value of U" for user object U.
            LOG.warn("Failed: " + MessageFormat.format(messageFormat, messageParams), e.getCause());
            return defaultValue;
        }
    }
}
