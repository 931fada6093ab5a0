package editor.provider;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.dalvavo.jomt.jutil.ThreadUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.slf4j.Logger;

public class JobUtils {

	public static final QualifiedName REPORT_SUPPRESS = new QualifiedName( null, "reportSuppress" ); //$NON-NLS-1$
	public static final QualifiedName REPORT_THRESHOLD = new QualifiedName( null, "reportThreshold" ); //$NON-NLS-1$
	public static final QualifiedName REPORT_MESSAGE = new QualifiedName( null, "reportMessage" ); //$NON-NLS-1$
	public static final QualifiedName INDICATE_BUSY = new QualifiedName( null, "indicateBusy" ); //$NON-NLS-1$

	/**
	 * Block on a job's completion. If running in the AWT event thread, this will
	 * use a {@link SecondaryLoop} to keep processing AWT events while waiting.
	 *
	 * @param job
	 *            a job to wait on
	 * @throws InterruptedException
	 *             if interrupted while waiting
	 */
	@SuppressWarnings( "resource" )
	public static void awaitJob( Job job ) throws InterruptedException {
		if ( ThreadUtil.isEventThread() ) {
			final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			final IJobChangeListener listener = listenerOf( e -> loop.exit(), false );
			job.addJobChangeListener( listener );
			try {
				// If the job finished before the listener was added, done may never fire and
				// loop.enter() would block forever.
				if ( job.getState() == Job.NONE ) {
					// Apparently, the job finished immediately
					return;
				}
				loop.enter();
			} finally {
				job.removeJobChangeListener( listener );
			}
			// join() after the loop exits makes sure the job has fully finished before returning.
			job.join();
		} else {
			job.join();
		}
	}

	@Deprecated
	public static void deprecatedNoOp( @SuppressWarnings( "unused" ) int priority ) {}

	public static void forEachStatus( IStatus status, Consumer<IStatus> block ) {
		if ( status.isMultiStatus() ) {
			for ( IStatus child : status.getChildren() ) {
				forEachStatus( child, block );
			}
		} else {
			block.accept( status );
		}
	}

	/**
	 * Log a status at the nearest equivalent level.
	 */
	public static void logStatus( Logger logger, IStatus status ) {
		switch ( status.getSeverity() ) {
		case IStatus.OK:
			logger.debug( status.getMessage(), status.getException() );
			break;
		case IStatus.INFO:
			logger.info( status.getMessage(), status.getException() );
			break;
		case IStatus.WARNING:
			logger.warn( status.getMessage(), status.getException() );
			break;
		case IStatus.ERROR:
		// Cancel is logged at error level, like a failure.
		case IStatus.CANCEL:
			logger.error( status.getMessage(), status.getException() );
			break;
		// Any other severity value is not logged.
		default:
			break;
		}
	}

	/**
	 * Obtain an {@link IJobChangeListener} that is only concerned with the
	 * {@link IJobChangeListener#done(IJobChangeEvent)} callback.
	 *
	 * @param handler
	 *            the listener callback when the job is done
	 * @return the listener
	 */
	public static IJobChangeListener listenerOf( Consumer<IJobChangeEvent> handler, boolean invokeInUiThread ) {
		return new JobChangeAdapter() {

			@Override
			public void done( IJobChangeEvent event ) {
				if ( invokeInUiThread ) {
					ThreadUtil.runOnEventThread( () -> handler.accept( event ) );
				} else {
					handler.accept( event );
				}
			}

		};
	}

	/**
	 * Obtain a {@link CompletableFuture} with eventual completed (by the finishing
	 * job's event) or completed exceptionally (with the finished status's
	 * {@link Throwable exception}).
	 *
	 * @param job
	 *            a job to get the future of
	 * @return the future of the job (variant without ui-thread)
	 */
	public static CompletableFuture<IJobChangeEvent> futureOfJob( Job job ) {
		return futureOf( job, false );
	}

	/**
	 * Obtain a {@link CompletableFuture} with eventual completed (by the finishing
	 * job's event) or completed exceptionally (with the finished status's
	 * {@link Throwable exception}).
	 *
	 * @param job
	 *            a job to get the future of
	 * @param onAwt
	 *            {@code true} will in addition ensure to run in ui-thread
	 * @return the future of the job
	 */
	public static CompletableFuture<IJobChangeEvent> futureOf( Job job, boolean onAwt ) {
		final CompletableFuture<IJobChangeEvent> result = new CompletableFuture<>();
		job.addJobChangeListener( new FutureJobListener( result, onAwt ) );
		return result;
	}

	/**
	 * Register a global listener of the results of all jobs, according to the usual
	 * policy of when a job is considered to have failed.
	 *
	 * @param handler
	 *            the listener callback for failure reporting
	 * @param invokeInUiThread
	 *            {@code true} will run in ui-thread
	 * @see #getReportThreshold(Job)
	 * @see #getReportMessage(Job)
	 */
	public static void addGlobalListener( Consumer<IJobChangeEvent> handler, boolean invokeInUiThread ) {
		Job.getJobManager().addJobChangeListener( new ReportingJobListener( handler, invokeInUiThread ) );
	}

	// --------- Job.getProperty()

	public static int getReportThreshold( Job job ) {
		if ( job != null ) {
			Object value = job.getProperty( REPORT_THRESHOLD );
			if ( value instanceof Number ) {
				return ( (Number) value ).intValue();
			}
		}
		// Defaults to ERROR, so warnings are not reported unless a job lowers its threshold.
		return IStatus.ERROR;
	}

	public static String getReportMessage( Job job ) {
		if ( job != null ) {
			Object value = job.getProperty( REPORT_MESSAGE );
			if ( value != null ) {
				return value.toString();
			}
		}
		return ""; //$NON-NLS-1$
	}

	public static boolean isIndicateBusy( Job job ) {
		final Object value = job.getProperty( INDICATE_BUSY );
		if ( value instanceof Boolean ) {
			return ( (Boolean) value ).booleanValue();
		}
		// Without the property, jobs at INTERACTIVE priority or more urgent show busy.
		return job.getPriority() <= Job.INTERACTIVE;
	}

	static class FutureJobListener extends JobChangeAdapter {

		private final CompletableFuture<IJobChangeEvent> future;
		private final boolean onAwt;

		private FutureJobListener( CompletableFuture<IJobChangeEvent> future, boolean onAwt ) {
			this.future = future;
			this.onAwt = onAwt;
		}

		@Override
		public void done( IJobChangeEvent event ) {
			// The future completes once, so later runs of the job need this listener no more.
			event.getJob().removeJobChangeListener( this );
			if ( onAwt ) {
				ThreadUtil.runOnEventThread( () -> complete( event ) );
			} else {
				complete( event );
			}
		}

		void complete( IJobChangeEvent event ) {
			Job job = event.getJob();
			IStatus status = event.getResult();
			// A null status or job leaves the future incomplete.
			if ( ( status != null ) && ( job != null ) ) {
				// An error without an exception cancels the future; CANCEL severity, 8, also
				// counts here as at least ERROR.
				if ( status.getSeverity() >= IStatus.ERROR ) {
					Throwable ex = status.getException();
					if ( ex == null ) {
						future.cancel( false );
					} else {
						future.completeExceptionally( ex );
					}
				} else {
					future.complete( event );
				}
			}
		}

	}

	static class ReportingJobListener extends JobChangeAdapter {

		final Consumer<IJobChangeEvent> handler;
		final boolean inUiThread;

		ReportingJobListener( Consumer<IJobChangeEvent> handler, boolean inUiThread ) {
			this.handler = Objects.requireNonNull( handler, "reportHandler" );
			this.inUiThread = inUiThread;
		}

		@Override
		public void done( IJobChangeEvent event ) {
			Job target = event.getJob();
			IStatus finished = event.getResult();
			// Identity check: only the shared CANCEL_STATUS is skipped; other cancel statuses may
			// still be reported.
			if ( ( target != null ) && ( finished != null ) && ( finished != Status.CANCEL_STATUS )
					&& !isReportSuppressed( target ) && ( finished.getSeverity() >= getReportThreshold( target ) ) ) {
				listenerOf( handler, inUiThread ).done( event );
			}
			super.done( event );
		}

		private boolean isReportSuppressed( Job target ) {
			Object suppressed = target.getProperty( REPORT_SUPPRESS );
			return suppressed instanceof Boolean && ( (Boolean) suppressed ).booleanValue();
		}

	}

}
