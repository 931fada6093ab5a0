/*
 * A CommandParameter that carries one more object, stored apart from the EMF owner, so code that
 * receives the parameter can reach a second owner next to the usual owner, feature and value.
 */
package editor.provider;

import java.util.Collection;

import org.eclipse.emf.edit.command.CommandParameter;

public class OwnedCommandParameter extends CommandParameter {

    /**
     * Public and mutable, and never returned by getOwner().
     */
    public Object owner;

    public OwnedCommandParameter(Object owner, Object object) {
        // The object becomes the EMF owner, so getOwner() returns it rather than the extra owner.
        super(object);
        this.owner = owner;
    }

    /**
     * The first argument is the extra owner; emfOwner becomes the EMF owner seen by getOwner().
     */
    public OwnedCommandParameter(Object owner, Object emfOwner, Object feature, Object value) {
        super(emfOwner, feature, value);
        this.owner = owner;
    }

    public OwnedCommandParameter(Object owner, Object emfOwner, Object feature, Object value, int index) {
        super(emfOwner, feature, value, index);
        this.owner = owner;
    }

    public OwnedCommandParameter(Object owner, Object emfOwner, Object feature, Collection<?> value) {
        // This overload is chosen when the value's static type is a Collection; a copy helper,
        // being a map, goes to the Object form instead.
        super(emfOwner, feature, value);
        this.owner = owner;
    }

    public OwnedCommandParameter(Object owner, Object emfOwner, Object feature, Collection<?> value, int index) {
        super(emfOwner, feature, value, index);
        this.owner = owner;
    }

    public OwnedCommandParameter(Object owner, Object emfOwner, Object feature, Object value, Collection<?> collection) {
        super(emfOwner, feature, value, collection);
        this.owner = owner;
    }

    public OwnedCommandParameter(Object owner, Object emfOwner, Object feature, Object value, Collection<?> collection, int index) {
        super(emfOwner, feature, value, collection, index);
        this.owner = owner;
    }

    // Returns the owner given as first constructor argument, not the one returned by getOwner()
    public Object getOwnerObject() {
        return owner;
    }

}
