/*
 * Buckets the notifiers of a change by the key the handler assigns to each one, asks the handler
 * for one command per bucket, and combines those commands. Objects whose key is null are dropped,
 * and an object repeated within a bucket is kept once. By default both the key map and the buckets
 * compare by identity; overriding useEquals switches both to equals().
 */
package editor.provider;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.edit.domain.EditingDomain;

public class CommandGrouper<Diagram> implements CommandFactory {
    protected final GroupedCommandHandler<Diagram> handler;
    
    public CommandGrouper(GroupedCommandHandler<Diagram> handler) {
        this.handler = handler;
    }
    
    @Override
    public Command createCommand(EditingDomain domain, Collection<?> notifiers, List<Notification> notifications) {
        Map<Diagram, Collection<Object>> group = newKeyedMap();
        for (Object obj : notifiers) {
            Diagram diagram = handler.keyOf(obj);
            // A null key means the handler does not group this object, so it takes part in no
            // command.
            if (diagram != null) {
                Collection<Object> list = group.get(diagram);
                if (list == null) {
                    list = newUniqueList();
                    group.put(diagram, list);
                }
                list.add(obj);
            }
        }
        
        CompoundCommand result = new CompoundCommand();
        for (Map.Entry<Diagram, Collection<Object>> e : group.entrySet()) {
            Diagram diagram = e.getKey();
            Collection<Object> objects = e.getValue();
            Command command = handler.createGroupCommand(domain, diagram, objects, notifications);
            if (command != null) {
                result.append(command);
            }
        }
        
        // Null comes back when no bucket produced a command or the compound cannot execute; when
        // exactly one command was appended, unwrap returns it without the compound around it.
        return result.canExecute() ? result.unwrap() : null;
    }

    /**
     * Determines a factory whether to use equals() or == to compare values.
     * 
     * @return false for using ==; otherwise equals()
     */
    protected boolean useEquals() {
        return false;
    }
    
    private <K, V> Map<K, V> newKeyedMap() {
        // useEquals is consulted each time a collection is made, so an override should return the
        // same answer every time to keep the map and its buckets consistent.
        return useEquals() ? new HashMap<>() : new IdentityHashMap<>();
    }
    
    private <E> Collection<E> newUniqueList() {
        return useEquals() ? new UniqueEList<>() : new UniqueEList.FastCompare<>();
    }
    
}
