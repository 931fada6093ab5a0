/*
 * Runs the library's jobs against the EcoreModel fixture's transactional domain, waiting for each
 * one to finish before checking its result. The tests cover a command job that executes undoably
 * and reports a refused command with its own error code, and a global listener that hears only the
 * failing runs of a job. They also cover a validation job that reports a bad class name, an
 * executor that holds queued work until a writer's transaction ends, and transactional jobs whose
 * error status or thrown exception rolls back their change.
 */
package editor.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobFunction;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.edit.command.SetCommand;
import org.junit.jupiter.api.Test;

/**
 * J13: commands, validation and work run as jobs on a transactional domain.
 */
class JobsTest extends EcoreModel {

	/**
	 * Scheduling and then joining blocks until the run is done, so the returned result is final.
	 */
	static IStatus runJob( Job job ) throws InterruptedException {
		job.schedule();
		job.join();
		return job.getResult();
	}

	@Test
	void commandJobExecutesUndoablyAndReportsUnexecutableCommand() throws InterruptedException {
		IStatus status = runJob( new CommandJob( domain,
				SetCommand.create( domain, eClass, EcorePackage.Literals.ENAMED_ELEMENT__NAME, "Renamed" ) ) );
		assertTrue( status.isOK(), status::toString );
		assertEquals( "Renamed", eClass.getName() );
		// The command went through the domain's stack, so undo restores the class's original name.
		domain.getCommandStack().undo();
		assertEquals( "Item", eClass.getName() );

		// A command that cannot execute is reported as an error carrying the job's own status
		// code.
		status = runJob( new CommandJob( domain, UnexecutableCommand.INSTANCE ) );
		assertEquals( IStatus.ERROR, status.getSeverity() );
		assertEquals( CommandJob.STATUS_ERROR, status.getCode() );
	}

	@Test
	void globalListenerReportsEachRunThatFails() throws InterruptedException {
		// The iterator yields the next status on each run, so the three runs give error, OK and
		// error, in that order.
		List<IStatus> results = List.of(Status.error("1"), Status.OK_STATUS, Status.error("3"));
		Iterator<IStatus> next = results.iterator();
		Job job = Job.create("thrice", (IJobFunction) monitor -> next.next());
		List<IStatus> reported = new CopyOnWriteArrayList<>();
		// The listener runs on job threads, so the latch waits for both failures and the list must
		// tolerate concurrent adds.
		CountDownLatch twice = new CountDownLatch(2);
		JobUtils.addGlobalListener(e -> {
			if (e.getJob() == job) {
				reported.add(e.getResult());
				twice.countDown();
			}
		}, false);
		for (int i = 0; i < 3; i++) {
			runJob(job);
		}
		assertTrue(twice.await(5, TimeUnit.SECONDS));
		// Only the two error results are reported; the OK run is skipped.
		assertEquals(List.of(results.get(0), results.get(2)), reported);
	}

	@Test
	void validationJobReportsDiagnosticOfInvalidObject() throws InterruptedException {
		// A name starting with a digit is not a well-formed Java identifier, so Ecore's validator
		// reports an error naming the class.
		eClass.setName( "1bad" );
		IStatus status = runJob( new ValidationJob( domain, "validate", List.of( ePackage ) ) );
		assertEquals( IStatus.ERROR, status.getSeverity() );
		assertTrue( status.getChildren()[0].getMessage().contains( "1bad" ), status::toString );
	}

	@Test
	void executorServiceRunsQueuedWorkOnceWriteTransactionCloses() throws Exception {
		CountDownLatch writing = new CountDownLatch( 1 );
		CountDownLatch release = new CountDownLatch( 1 );
		// The writer holds a write transaction open until release is counted down. The writing
		// latch signals that the transaction has begun.
		Thread writer = new Thread( () -> {
			try {
				TransactionHelper.runWithOptions( domain, () -> {
					writing.countDown();
					try {
						release.await();
					} catch ( InterruptedException e ) {
						throw new IllegalStateException( e );
					}
				}, null );
			} catch ( Exception e ) {
				throw new IllegalStateException( e );
			}
		} );
		writer.start();
		assertTrue( writing.await( 5, TimeUnit.SECONDS ) );

		CountDownLatch ran = new CountDownLatch( 1 );
		ExecutorService.getExecutor( domain ).execute( ran::countDown );
		// While the transaction is open, the queued work must not run within 300 milliseconds.
		// Once it closes, the work must run.
		assertFalse( ran.await( 300, TimeUnit.MILLISECONDS ) );
		release.countDown();
		assertTrue( ran.await( 5, TimeUnit.SECONDS ) );
		writer.join();
	}

	@Test
	void rolledBackTransactionGivesRollbackStatus() throws InterruptedException {
		// Returning an error status from inside the transaction rolls back the rename and hands
		// back that same status.
		IStatus invalid = new Status( IStatus.ERROR, "test", "invalid" );
		IStatus status = runJob( new TransactionalJob( domain, "abort" ) {

			@Override
			protected IStatus run( IProgressMonitor monitor ) {
				return runStatusWithOptions( () -> {
					eClass.setName( "Changed" );
					return invalid;
				} );
			}
		} );
		assertSame( invalid, status );
		assertEquals( "Item", eClass.getName() );

		// A thrown exception also rolls back, and the error status carries that same exception.
		IllegalStateException boom = new IllegalStateException( "boom" );
		status = runJob( new TransactionalJob( domain, "throw" ) {

			@Override
			protected IStatus run( IProgressMonitor monitor ) {
				return runWithOptions( () -> {
					eClass.setName( "Changed" );
					throw boom;
				} );
			}
		} );
		assertEquals( IStatus.ERROR, status.getSeverity() );
		assertSame( boom, status.getException() );
		assertEquals( "Item", eClass.getName() );
	}

}
