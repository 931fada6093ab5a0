package editor.provider;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalCommandStack;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;

/**
 * Utility for convenient execution of {@link Command}s in {@link EditingDomain}s.
 */
@Deprecated
public class CommandExecutor {

  /**
   * Executes a given command in the editing domain containing a given
   * model element.
   * 
   * @param object model element relatable to editing domain
   * @param command command to execute
   */
  public static void executeInDomainOf(EObject object, Command command) throws InterruptedException, RollbackException {
    EditingDomain domain = TransactionUtil.getEditingDomain(object);
    execute(domain, command);
  }

  /**
   * Executes a given command in the given editing domain.
   * 
   * @param domain editing domain in which to execute
   * @param command command to execute
   */
  public static void execute(EditingDomain domain, Command command) throws InterruptedException, RollbackException {
    if (domain instanceof InternalTransactionalEditingDomain) {
      InternalTransactionalEditingDomain transactionalDomain = (InternalTransactionalEditingDomain) domain;
      InternalTransaction activeTransaction = transactionalDomain.getActiveTransaction();

      // Inside the calling thread's own writable transaction, going through the command stack
      // would start a nested transaction, so the command runs directly.
      if ((activeTransaction != null) && activeTransaction.isActive() && !activeTransaction.isReadOnly() && (activeTransaction.getOwner() == Thread.currentThread())) {
        // this execution is within an already running writable transaction of this thread
        CommandUtil.executeAndDispose(command);
        return;
      }
    }

    // otherwise execute through the command stack
    CommandStack commandStack = domain.getCommandStack();
    if (commandStack instanceof TransactionalCommandStack) {
      ((TransactionalCommandStack) commandStack).execute(command, null);
    } else {
      commandStack.execute(command);
    }
  }
}
