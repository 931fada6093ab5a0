package editor.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.DeleteCommand;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editing domain that binds itself to its resource set and creates its own
 * delete and destroy commands.
 * 
 *
 */
public class ResourceSetEditingDomain extends AdapterFactoryEditingDomain {
    
    private static final Logger logger = LoggerFactory.getLogger(ResourceSetEditingDomain.class);
    

    public ResourceSetEditingDomain(AdapterFactory adapterFactory,
			CommandStack commandStack) {
		// Creates its own resource set so it can hold a back reference to this domain.
		super(adapterFactory, commandStack, new EditingDomainResourceSet());
		bindEditingDomain(resourceSet, this);
	}
    

	public ResourceSetEditingDomain(AdapterFactory adapterFactory, CommandStack commandStack, ResourceSet resourceSet) {
		super(adapterFactory, commandStack, resourceSet);
		bindEditingDomain(resourceSet, this);
	}

   
    public ResourceSetEditingDomain(
            AdapterFactory adapterFactory, CommandStack commandStack,
            Map<Resource, Boolean> resourceToReadOnlyMap) {
        super(adapterFactory, commandStack, new EditingDomainResourceSet());

        // This is assigned after the super constructor, which has already run without the map.
        this.resourceToReadOnlyMap = resourceToReadOnlyMap;
        bindEditingDomain(resourceSet, this);
    }

    
	@Override
	public Command createCommand(Class<? extends Command> commandClass, CommandParameter commandParameter) {
		// Deletion is compared by exact class, so DeleteCommand subclasses still go to the default
		// factory.
		if (commandClass == DeleteCommand.class) {
		    return new CrossReferenceDeleteCommand(this, commandParameter.getCollection());
		} else if (commandClass == DeleteDependentsCommand.class) {
		    return new DeleteDependentsCommand(this, commandParameter.getCollection());
		}
		return super.createCommand(commandClass, commandParameter);
	}
	

    /**
     * Binds the resource set to the editing domain, if the resource set is an
     * {@link EditingDomainResourceSet}.
     *
     * @param resourceSet
     *            the resource set to be bound
     * @param editingDomain
     *            the editing domain to be bound to
     */
    public static void bindEditingDomain(ResourceSet resourceSet, EditingDomain editingDomain) {
        if (resourceSet instanceof EditingDomainResourceSet) {
            ((EditingDomainResourceSet) resourceSet).setEditingDomain(editingDomain);
        }
    }

    
    /**
     * Extension of resource set to hold a back reference to its editing domain and to extend content type detection.
     */
    public static class EditingDomainResourceSet extends ResourceSetImpl implements IEditingDomainProvider {

        protected EditingDomain editingDomain;


        /**
         * Overrides the super method to get the content type for the given URI and to use it for the creation of the
         * resource.
         *
         * @see org.eclipse.emf.ecore.resource.impl.ResourceSetImpl#createResource(org.eclipse.emf.common.util.URI,
         *      java.lang.String)
         */
        @Override
        public Resource createResource(URI uri, String value) {
            // Without an explicit content type, one is detected from the URI alone.
            String contentType = value != null ? value : findContentType(uri);
            return super.createResource(uri, contentType);
        }


        @Override
        public EditingDomain getEditingDomain() {
            return editingDomain;
        }


        protected void setEditingDomain(EditingDomain editingDomain) {
            this.editingDomain = editingDomain;
        }


        /**
         * Evaluate the registered content handlers for the given URI and return the content type of the first content
         * handler identified as 'valid', else of the first one identified as 'indeterminate'.
         *
         * @param uri
         *            the URI
         * @return the content type or {@code null} if no such content handler is registered for the given URI.
         */
        protected String findContentType(URI uri) {
            Map<?, ?> contentDescription;
            Map<Object, Object> options = new HashMap<>();
            // Handlers receive an empty stream, so only the URI can determine the result, and no
            // real I/O is expected.
            ByteArrayInputStream emptyInputStream = new ByteArrayInputStream(new byte[0]);

            contentDescription = Collections.emptyMap();
            contentHandlers:
            for (
                    Iterator<?> iterator = getURIConverter().getContentHandlers().iterator();
                    iterator.hasNext();) {
                ContentHandler contentHandler = (ContentHandler) iterator.next();
                try {
                    Map<?, ?> nextContentDescription = contentHandler.contentDescription(
                            uri, emptyInputStream, Collections.emptyMap(), options);

                    Object validity = nextContentDescription.get(ContentHandler.VALIDITY_PROPERTY);
                    // A handler with no validity entry gives null here, and switching on null
                    // throws a NullPointerException that the IOException catch does not handle.
                    switch ((ContentHandler.Validity) validity) {
                    case VALID:
                        contentDescription = nextContentDescription;
                        break contentHandlers;
                    case INVALID:
                        // if any handler is sure the uri is invalid exit
                        return null;
                    case INDETERMINATE:
                        // if indeterminate remember the last chance value but continue searching for a valid one
                        if (contentDescription == Collections.EMPTY_MAP) {
                            contentDescription = nextContentDescription;
                        }
                        break;
                    default:
                        break;
                    }
                } catch (IOException ex) {
                    // This should never happen, because we are
                    // not providing any actual input stream
                    // so we will never suffer a real I/O error
                    logger.warn("Failed to retrieve content description.", ex);
                }
            }
            // If no handler was valid or indeterminate, this reads from the empty map and returns
            // null.
            return (String) contentDescription.get(ContentHandler.CONTENT_TYPE_PROPERTY);
        }
    }

}
