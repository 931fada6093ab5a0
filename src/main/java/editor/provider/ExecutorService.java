/*
 * A per-domain task queue. It runs submitted Runnables inside exclusive access to a transactional
 * editing domain, but only while no read-write transaction is active. One instance per domain is
 * kept in a static map and registered as a lifecycle listener of that domain. execute queues a
 * task and, when it is the first in the queue and the domain is idle, hands the instance to
 * ThreadUtil.execute so that run drains the queue. When a write transaction held tasks back,
 * transactionClosed starts the drain later. When the domain is disposing, the instance leaves the
 * map and any later run discards the queued tasks.
 */
package editor.provider;

import static java.util.Objects.requireNonNull;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.dalvavo.jomt.jutil.ThreadUtil;

import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.TransactionalEditingDomain.Lifecycle;
import org.eclipse.emf.transaction.TransactionalEditingDomainEvent;
import org.eclipse.emf.transaction.TransactionalEditingDomainListenerImpl;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorService
	extends TransactionalEditingDomainListenerImpl
	implements Runnable, Executor
{

	private static final Logger logger = LoggerFactory.getLogger(ExecutorService.class);

	/**
	 * Entries are removed only in dispose.
	 */
	private static final Map<TransactionalEditingDomain, ExecutorService> executors = new ConcurrentHashMap<>();

	private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

	private final InternalTransactionalEditingDomain domain;

	private final Lifecycle lifecycle;

	/**
	 * Set only by editingDomainDisposing and checked by run before it drains anything.
	 */
	private boolean disposing;

	protected ExecutorService(final TransactionalEditingDomain domain)
	{
		this.domain = (InternalTransactionalEditingDomain) domain;
		lifecycle = TransactionUtil.getAdapter(domain, Lifecycle.class);
		lifecycle.addTransactionalEditingDomainListener(this);
		logger.debug("An executor has created for '{}'.", domain);
	}

	public static ExecutorService getExecutor(final TransactionalEditingDomain domain)
	{
		requireNonNull(domain, "domain");

		return executors.computeIfAbsent(domain, ExecutorService::new);
	}

	@Override
	public void transactionClosed(final TransactionalEditingDomainEvent event)
	{
		// Read-only closes are ignored. isTransactionIdle looks at the root, so a nested
		// transaction closing inside a still-open write root does not trigger a run.
		if (!event.getTransaction().isReadOnly() && isTransactionIdle() && !pendingTasks.isEmpty())
		{
			logger.trace("Triggering deferred execution of '{}'.", domain);

			ThreadUtil.execute(this);
		}
	}

	@Override
	public void editingDomainDisposing(final TransactionalEditingDomainEvent event)
	{
		disposing = true;
		dispose();
	}

	@Override
	public void execute(final Runnable runnable)
	{
		// Emptiness is checked before offering, so only the first task of a batch schedules a run.
		// Later tasks are drained by that same run. The check and the offer are one step against
		// the run's last emptiness check, so a run never ends with a task that scheduled none.
		final boolean empty;
		synchronized (pendingTasks)
		{
			empty = pendingTasks.isEmpty();
			pendingTasks.offer(runnable);
		}

		if (empty && isTransactionIdle())
		{
			logger.trace("Triggering execution of '{}'.", domain);
			ThreadUtil.execute(this);
		}
	}

	@Override
	public void run()
	{
		if (pendingTasks.isEmpty())
		{
			logger.trace("All tasks have already been executed.", domain);
			return;
		}
		else if (disposing)
		{
			logger.debug("{} task(s) has been canceled.", pendingTasks.size());
			pendingTasks.clear();
			return;
		}

		// run checks again for itself because it may start after its caller's check. Under an
		// active write transaction it returns and leaves the tasks queued for transactionClosed.
		final Transaction activeTransaction = domain.getActiveTransaction();
		if (activeTransaction != null && !activeTransaction.isReadOnly())
		{
			logger.trace("Defer task execution due to active transaction of '{}'.", domain);
			return;
		}

		logger.trace("Executing tasks of '{}'.", domain);

		try
		{
			// All queued tasks are drained under one exclusive access. An exception from one task
			// is logged and does not stop the next task.
			domain.runExclusive(() -> {
				int executed = 0;
				for (;;)
				{
					final Runnable runnable = pendingTasks.poll();
					try
					{
						if (runnable != null)
						{
							runnable.run();
							executed++;
						}
					}
					catch (final Exception e)
					{
						logger.error("An unhandled exception has occurred.", e);
					}

					synchronized (pendingTasks)
					{
						if (pendingTasks.isEmpty())
						{
							logger.trace("Executed {} task(s).", executed);
							break;
						}
					}

					// yield lets other threads waiting for the domain proceed between tasks, so a
					// long queue does not hold them off throughout.
					domain.yield();
				}
			});
		}
		catch (final InterruptedException e)
		{
			logger.debug("Interrupted", e);
		}
	}

	/**
	 * A read-only root counts as idle. For example, execute called from inside a runExclusive read
	 * still schedules a run.
	 */
	protected boolean isTransactionIdle()
	{
		InternalTransaction activeTransaction = domain.getActiveTransaction();
		return activeTransaction == null || activeTransaction.getRoot().isReadOnly();
	}

	protected void dispose()
	{
		// The two-argument remove drops the mapping only if it still points to this instance, so a
		// newer executor for the same domain is kept.
		executors.remove(domain, this);
		lifecycle.removeTransactionalEditingDomainListener(this);

		logger.debug("An executor for '{}' has been disposed.", domain);
	}

}
