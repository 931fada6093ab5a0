/*
 * Wraps the asynchronous content provider so that each model read runs inside the transactional
 * editing domain. getElements, getChildren, getParent and hasChildren submit the matching load
 * method through TransactionHelper and wait for its result, replacing any failure with an empty
 * collection, null or false. The load methods call the superclass directly, so subclasses can
 * change what is read without losing the wrapping. Viewer updates go to the viewer host when it is
 * an Executor and otherwise to the executor tied to the domain.
 */
package editor.provider;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionalContentProvider extends AsyncViewerContentProvider {
    private static final Logger LOG = LoggerFactory
            .getLogger(TransactionalContentProvider.class);

    protected final TransactionalEditingDomain domain;

    protected final ExecutorService executor;

    public TransactionalContentProvider(TransactionalEditingDomain domain, AdapterFactory factory) {
        super(factory);
        this.domain = Objects.requireNonNull(domain, "domain");
        // The executor is taken from the domain once, at construction, and kept for
        // scheduleUpdate.
        this.executor = ExecutorService.getExecutor(domain);
    }

    @Override
    public Collection<?> getElements(Object inputElement) {
        return runSafely(() -> loadElements(inputElement), Collections.emptyList(),
                "get elements of {0}", inputElement);
    }

    @Override
    public Collection<?> getChildren(Object parent) {
        return runSafely(() -> loadChildren(parent), Collections.emptyList(), "get children of {0}",
                parent);
    }

    @Override
    public Object getParent(Object element) {
        return runSafely(() -> loadParent(element), null, "get parent of {0}", element);
    }

    @Override
    public boolean hasChildren(Object element) {
        return runSafely(() -> loadHasChildren(element), false, "get whether {0} has children",
                element);
    }

    @Override
    public PropertySheetSource getPropertySource(Object element) {
        // The source is loaded outside runSafely; reads on it are then wrapped by
        // EditingDomainPropertyDescriptor.
        PropertySheetSource source = loadPropertySource(element);
        // A missing source stays null instead of being wrapped.
        if (source == null) {
            return null;
        } else {
            return new EditingDomainPropertyDescriptor(domain, source);
        }
    }

    protected Collection<?> loadElements(Object inputElement) {
        return super.getElements(inputElement);
    }

    protected Collection<?> loadChildren(Object parent) {
        return super.getChildren(parent);
    }

    protected Object loadParent(Object element) {
        return super.getParent(element);
    }

    protected boolean loadHasChildren(Object element) {
        return super.hasChildren(element);
    }

    protected PropertySheetSource loadPropertySource(Object element) {
        return super.getPropertySource(element);
    }

    @Override
    protected void scheduleUpdate(Runnable runnable) {
        Objects.requireNonNull(runnable);
        // Checked on every call, so the host present at the time of scheduling decides where the
        // update runs.
        if (viewerHost instanceof Executor) {
            ((Executor) viewerHost).execute(runnable);
        } else {
            executor.execute(runnable);
        }
    }

    <V> V runSafely(Callable<V> task, V defaultValue, String messageFormat, Object... messageParams) {
        try {
            // Blocks the calling thread until the submitted task finishes.
            return TransactionHelper.submit(domain, task).get();
        } catch (InterruptedException e) {
            LOG.debug("Interrupted", e);
            // The interrupt status cleared by the exception is set again, so code further up the
            // caller's stack can still see it.
            Thread.currentThread().interrupt();
            return defaultValue;
        } catch (CancellationException e) {
            // The message is formatted only on these failure paths; for example "get children of
            // {0}" with parent P logs "Cancelled: get children of P".
            LOG.debug("Cancelled: " + MessageFormat.format(messageFormat, messageParams), e);
            return defaultValue;
        } catch (ExecutionException e) {
            // The task's own exception is logged, not the ExecutionException that wraps it.
            LOG.warn("Failed: " + MessageFormat.format(messageFormat, messageParams), e.getCause());
            return defaultValue;
        }
    }
}
