/*
 * Runs each label query of the base display provider (text, icon, foreground, background and font)
 * as a task in the transactional editing domain and waits for it. Every query falls back to null
 * when the task fails, is cancelled or the wait is interrupted, and the failure is logged with the
 * object named. The load methods reach the superclass directly, so subclasses can override what is
 * read while keeping the wrapping.
 */
package editor.provider;

import java.awt.Color;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionalLabelProvider extends ItemDisplayProvider {
    private static final Logger LOG = LoggerFactory.getLogger(TransactionalLabelProvider.class);

    protected final TransactionalEditingDomain domain;

    public TransactionalLabelProvider(TransactionalEditingDomain domain, AdapterFactory factory) {
        super(factory);
        // A null domain fails here at construction rather than on the first label query.
        this.domain = Objects.requireNonNull(domain, "domain");
    }

    @Override
    public String getText(Object object) {
        return runSafely(() -> loadText(object), null, "get text of {0}", object);
    }

    @Override
    public Icon getObjectIcon(Object object) {
        return runSafely(() -> loadIcon(object), null, "get image of {0}", object);
    }

    @Override
    public Color getObjectForeground(Object object) {
        return runSafely(() -> loadForeground(object), null, "get foreground color of {0}", object);
    }

    @Override
    public Color getObjectBackground(Object object) {
        return runSafely(() -> loadBackground(object), null, "get background color of {0}", object);
    }

    @Override
    public Font getObjectFont(Object object) {
        return runSafely(() -> loadFont(object), null, "get font of {0}", object);
    }

    protected String loadText(Object object) {
        return super.getText(object);
    }

    protected Icon loadIcon(Object object) {
        return super.getObjectIcon(object);
    }

    protected Color loadForeground(Object object) {
        return super.getObjectForeground(object);
    }

    protected Color loadBackground(Object object) {
        return super.getObjectBackground(object);
    }

    protected Font loadFont(Object object) {
        return super.getObjectFont(object);
    }

    <V> V runSafely(Callable<V> task, V defaultValue, String messageFormat, Object... messageParams) {
        try {
            // The calling thread waits until the submitted task completes.
            return TransactionHelper.submit(domain, task).get();
        } catch (InterruptedException e) {
            LOG.debug("Interrupted", e);
            // Restores the interrupt status cleared by the exception before returning the default.
            Thread.currentThread().interrupt();
            return defaultValue;
        } catch (CancellationException e) {
            LOG.debug("Cancelled: " + MessageFormat.format(messageFormat, messageParams), e);
            return defaultValue;
        } catch (ExecutionException e) {
            // Logs the cause, as the ExecutionException only wraps what the task threw; for
            // example "get font of {0}" for object O gives "Failed: get font of O".
            LOG.warn("Failed: " + MessageFormat.format(messageFormat, messageParams), e.getCause());
            return defaultValue;
        }
    }
}
