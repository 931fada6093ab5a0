package editor.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.provider.EcoreItemProviderAdapterFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JobsTest {

	TransactionalEditingDomain domain;
	EPackage ePackage;
	EClass eClass;

	@BeforeEach
	void setUp() {
		ResourceSetImpl resourceSet = new ResourceSetImpl();
		domain = new TransactionalEditingDomainImpl( new EcoreItemProviderAdapterFactory(), resourceSet );
		Resource resource = new ResourceImpl( URI.createURI( "test.ecore" ) );
		resourceSet.getResources().add( resource );
		ePackage = EcoreFactory.eINSTANCE.createEPackage();
		ePackage.setName( "p" );
		ePackage.setNsURI( "http://p" );
		ePackage.setNsPrefix( "p" );
		eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName( "Item" );
		ePackage.getEClassifiers().add( eClass );
		resource.getContents().add( ePackage );
	}

	static IStatus runJob( TransactionalJob job ) throws InterruptedException {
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
		domain.getCommandStack().undo();
		assertEquals( "Item", eClass.getName() );

		status = runJob( new CommandJob( domain, UnexecutableCommand.INSTANCE ) );
		assertEquals( IStatus.ERROR, status.getSeverity() );
		assertEquals( CommandJob.STATUS_ERROR, status.getCode() );
	}

	@Test
	void validationJobReportsDiagnosticOfInvalidObject() throws InterruptedException {
		eClass.setName( "1bad" );
		IStatus status = runJob( new ValidationJob( domain, "validate", List.of( ePackage ) ) );
		assertEquals( IStatus.ERROR, status.getSeverity() );
		assertTrue( status.getChildren()[0].getMessage().contains( "1bad" ), status::toString );
	}

	@Test
	void executorServiceRunsQueuedWorkOnceWriteTransactionCloses() throws Exception {
		CountDownLatch writing = new CountDownLatch( 1 );
		CountDownLatch release = new CountDownLatch( 1 );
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
		assertFalse( ran.await( 300, TimeUnit.MILLISECONDS ) );
		release.countDown();
		assertTrue( ran.await( 5, TimeUnit.SECONDS ) );
		writer.join();
	}

	@Test
	void rolledBackTransactionGivesRollbackStatus() throws InterruptedException {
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
