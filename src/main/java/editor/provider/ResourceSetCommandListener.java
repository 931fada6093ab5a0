/*
 * Turns the changes made inside a transaction into follow-up commands just before it commits. When
 * attached to a domain, it adds a RollbackAwareAdapter to the resource set. At commit time it
 * keeps the notifications about editable objects and appends the viewer notifications queued on
 * the resource set's observing adapter. It then groups the affected objects under the command
 * factories their providers supply and chains one command per factory. The observing adapter's
 * reactor command is chained on last, and the result goes back to the transaction to run before
 * commit.
 */
package editor.provider;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.dalvavo.emf.common.ecore.EditPolicy;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IViewerNotification;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class ResourceSetCommandListener extends ResourceSetListenerImpl {
   /**
    * Returning true asks the transaction to deliver the notifications of the whole transaction at
    * once, in a single final precommit call.
    */
   @Override
   public boolean isAggregatePrecommitListener() {
      return true;
   }

   /**
    * Only the precommit phase is used, so no post-commit events are delivered to this listener.
    */
   @Override
   public boolean isPrecommitOnly() {
      return true;
   }

   @Override
   public void setTarget(final TransactionalEditingDomain domain) {
      super.setTarget(domain);

      // The adapter drops notifications raised during a rollback. transactionAboutToCommit later
      // finds it through ObservingAdapter.getAdapter, so it must be on the resource set before the
      // first commit.
      domain.getResourceSet().eAdapters().add(new RollbackAwareAdapter(domain));
   }

   @Override
   public void unsetTarget(final TransactionalEditingDomain domain) {
      final ResourceSet resourceSet = domain.getResourceSet();

      // Undoes setTarget by detaching whatever observing adapter getAdapter finds on the resource
      // set.
      resourceSet.eAdapters().remove(ObservingAdapter.getAdapter(resourceSet));

      super.unsetTarget(domain);
   }

   @Override
   public Command transactionAboutToCommit(final ResourceSetChangeEvent event) throws RollbackException {
      Command command = null;
      final TransactionalEditingDomain editingDomain = event.getEditingDomain();

      final List<Notification> filteredNotifications = filterNotifications(editingDomain, event.getNotifications());
      // command is still null here, so buildCommand starts its chain from the first executable
      // factory command.
      command = buildCommand(command, editingDomain, filteredNotifications);

      final ObservingAdapter observingAdapter = ObservingAdapter.getAdapter(editingDomain.getResourceSet());
      final Command reactorCommand = observingAdapter.getReactorCommand();

      // combine the built command with the command held by the observing adapter
      command = CommandUtil.chainIfNotNull(command, reactorCommand);

      return command;
   }

   /**
    * Keeps the non-touch notifications whose notifier is an editable object,
    * followed by the queued viewer refresh and label notifications for editable elements.
    */
  protected List<Notification> filterNotifications(final TransactionalEditingDomain editingDomain, final List<Notification> notifications) {
      final ObservingAdapter observingAdapter = ObservingAdapter.getAdapter(editingDomain.getResourceSet());

      final List<Notification> filteredNotifications = new ArrayList<Notification>(notifications.size());
      for (final Notification notification : notifications) {
         final Object notifier = notification.getNotifier();
         // Touch notifications report no real change. Notifiers that are not EObjects, or that
         // EditPolicy does not allow editing, are dropped as well.
         if (!notification.isTouch() && isEditableObject(editingDomain, notifier)) {
            filteredNotifications.add(notification);
         }
      }

      final Queue<IViewerNotification> notificationQueue = observingAdapter.getNotificationQueue();
      IViewerNotification notification;
      // poll empties the queue as it goes, so queued notifications that fail the test below are
      // discarded rather than kept for the next commit.
      while ((notification = notificationQueue.poll()) != null) {
         // Only content refreshes and label updates of editable elements pass, and they come after
         // the model notifications in the result list.
         if ((notification.isContentRefresh() || notification.isLabelUpdate())
               && !notification.isTouch()
               && isEditableObject(editingDomain, notification.getElement())) {
            filteredNotifications.add(notification);
         }
      }

      return filteredNotifications;
   }

   protected Map<CommandFactory, Collection<Object>> groupByHandler(final TransactionalEditingDomain editingDomain, final List<Notification> notifications) {
      // LinkedHashMap keeps factories in the order they were first seen, which fixes the order in
      // which buildCommand chains their commands.
      final Map<CommandFactory, Collection<Object>> handlerGroups = new LinkedHashMap<CommandFactory, Collection<Object>>();
      // This set compares by identity, so an object notified several times is resolved to its
      // factories only once.
      final Set<Object> processedNotifiedObjects = Sets.newIdentityHashSet();

      for (final Notification notification : notifications) {
         final Object notifiedObject = getNotifiedObject(notification);

         // For notifications on A, A and B, where A's provider returns F1 and F2 and B's returns
         // F2, the map becomes F1 -> [A], F2 -> [A, B]; the second A is skipped here.
         if (processedNotifiedObjects.add(notifiedObject)) {
            // An object with no CommandFactoryProvider adapter, or whose provider returns null,
            // joins no group.
            final CommandFactoryProvider commandFactoryProvider = AdapterUtil.adapt(editingDomain, notifiedObject, CommandFactoryProvider.class);
            if (commandFactoryProvider != null) {
               final List<CommandFactory> commandFactories = commandFactoryProvider.getCommandFactories(editingDomain, notifiedObject);
               if (commandFactories != null) {
                  for (final CommandFactory commandFactory : commandFactories) {
                     Collection<Object> notifiedObjects = handlerGroups.get(commandFactory);
                     if (notifiedObjects == null) {
                        notifiedObjects = newNotifiedCollection();
                        handlerGroups.put(commandFactory, notifiedObjects);
                     }

                     notifiedObjects.add(notifiedObject);
                  }
               }
            }
         }
      }

      return handlerGroups;
   }

   protected Command buildCommand(Command command, final TransactionalEditingDomain editingDomain, final List<Notification> notifications) {
      final Map<CommandFactory, Collection<Object>> handlerGroups = groupByHandler(editingDomain, notifications);

      for (final Map.Entry<CommandFactory, Collection<Object>> handlerGroup : handlerGroups.entrySet()) {
         final CommandFactory commandFactory = handlerGroup.getKey();
         final Collection<Object> notifiedObjects = handlerGroup.getValue();

         // Each factory receives only its own grouped objects, but the complete filtered
         // notification list.
         final Command nextCommand = commandFactory.createCommand(editingDomain, notifiedObjects, notifications);
         // Null or non-executable commands are left out, so one factory with nothing to do does
         // not block the chain.
         if (nextCommand != null && nextCommand.canExecute()) {
            if (command == null) {
               command = nextCommand;
            } else {
               command = command.chain(nextCommand);
            }
         }
      }

      return command;
   }

   /**
    * Returns the domain's adapter factory when it also implements IChangeNotifier, otherwise null.
    */
   protected IChangeNotifier getChangeNotifier(final TransactionalEditingDomain editingDomain) {
      IChangeNotifier changeNotifier = null;
      if (editingDomain instanceof AdapterFactoryEditingDomain) {
         final AdapterFactory adapterFactory = ((AdapterFactoryEditingDomain) editingDomain).getAdapterFactory();
         if (adapterFactory instanceof IChangeNotifier) {
            changeNotifier = (IChangeNotifier) adapterFactory;
         }
      }
      return changeNotifier;
   }

   /**
    * Viewer notifications count against their element and plain ones against their notifier, so
    * both kinds group under the same object.
    */
   protected Object getNotifiedObject(final Notification notification) {
      if (notification instanceof IViewerNotification) {
         return ((IViewerNotification) notification).getElement();
      }
      return notification.getNotifier();
   }

   /**
    * Returning false makes the per-factory collections check duplicates by identity; returning
    * true switches them to equals.
    */
   protected boolean useEquals() {
      return false;
   }

   private boolean isEditableObject(final TransactionalEditingDomain domain, final Object object) {
      return object instanceof EObject
            && EditPolicy.isEditable(domain, (EObject) object);
   }

   private <E> Collection<E> newNotifiedCollection() {
      // Both list kinds reject duplicates; FastCompare decides by identity instead of equals.
      return useEquals() ? new UniqueEList<E>() : new UniqueEList.FastCompare<E>();
   }
}
