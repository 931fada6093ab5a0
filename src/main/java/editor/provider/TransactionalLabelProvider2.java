package editor.provider;

import java.awt.Color;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;

import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * I am a {@link BaseObjectLabelProvider} with operations serialized on an editing domain.
 */
public class TransactionalLabelProvider2 extends BaseObjectLabelProvider {

	private static final Logger logger = LoggerFactory.getLogger(TransactionalLabelProvider2.class);

	protected final TransactionalEditingDomain domain;

	/**
	 * Initializes me with an editing domain and an original label provider.
	 * 
	 * @param domain
	 *            an editing domain, on which I run all operations
	 * @param original
	 *            my original label provider delegate
	 */
	public TransactionalLabelProvider2(TransactionalEditingDomain domain, ItemStyleListener original, FontSource fontSource) {
		super(original, fontSource);

		// A null domain fails only after the superclass constructor has run.
		this.domain = Objects.requireNonNull(domain, "domain"); //$NON-NLS-1$
	}

	@Override
	public String getText(Object object) {
		// Every label aspect is computed on the domain and waited for; on failure each one is
		// null, which leaves the renderer's own default in use.
		return runOrDefault(() -> fetchText(object), null, "get text of {0}", object); //$NON-NLS-1$
	}

	@Override
	public Icon getObjectIcon(Object object) {
		return runOrDefault(() -> fetchImage(object), null, "get image of {0}", object); //$NON-NLS-1$
	}

	@Override
	public Color getObjectForeground(Object object) {
		return runOrDefault(() -> fetchForeground(object), null, "get foreground color of {0}", object); //$NON-NLS-1$
	}

	@Override
	public Color getObjectBackground(Object object) {
		return runOrDefault(() -> fetchBackground(object), null, "get background color of {0}", object); //$NON-NLS-1$
	}

	@Override
	public Font getObjectFont(Object object) {
		return runOrDefault(() -> fetchFont(object), null, "get font of {0}", object); //$NON-NLS-1$
	}

	//
	// API methods delegate to the superclass, potentially deferred until it becomes safe to execute
	//

	protected String fetchText(Object object) {
		return super.getText(object);
	}

	protected Icon fetchImage(Object object) {
		return super.getObjectIcon(object);
	}

	protected Color fetchForeground(Object object) {
		return super.getObjectForeground(object);
	}

	protected Color fetchBackground(Object object) {
		return super.getObjectBackground(object);
	}

	protected Font fetchFont(Object object) {
		return super.getObjectFont(object);
	}

	<V> V runOrDefault(Callable<V> callable, V defaultValue, String msg, Object... args) {
		try {
			return TransactionHelper.submit(domain, callable).get();
		} catch (InterruptedException e) {
			logger.debug("Interrupted", e); //$NON-NLS-1$
			Thread.currentThread().interrupt();
		} catch (CancellationException e) {
			logger.debug("Cancelled: " + MessageFormat.format(msg, args), e); //$NON-NLS-1$
		} catch (ExecutionException e) {
			logger.warn("Failed: " + MessageFormat.format(msg, args), e.getCause()); //$NON-NLS-1$
		}

		return defaultValue;
	}
}
