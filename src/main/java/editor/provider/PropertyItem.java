/*
 * Wraps a target object and one of its EMF property descriptors as a PropertyElement. The metadata
 * getters forward to the descriptor, each passing the stored target. createLabelProvider wraps the
 * descriptor's label provider in an adapter that turns EMF text, image, font and color answers
 * into Swing values, and resolveEditor asks the handler lookup for a PropertyHandler and lets it
 * build the editor.
 */
package editor.provider;

import com.google.common.base.MoreObjects;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.edit.provider.IItemColorProvider;
import org.eclipse.emf.edit.provider.IItemFontProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;

import editor.provider.ItemImageSupport.ItemImageListener;
import editor.provider.ItemTextSupport.ItemTextListener;
import editor.provider.PropertyHandler.HandlerLookup;

public class PropertyItem implements PropertyElement {
    protected HandlerLookup handlerLookup;
    protected Object target;
    protected IItemPropertyDescriptor descriptor;

    /**
     * Initializes instance with target object and property descriptor
     */
    public PropertyItem(Object target, IItemPropertyDescriptor descriptor) {
        this(null, target, descriptor);
    }

    /**
     * Initializes instance with handler lookup, target object and property
     * descriptor
     */
    public PropertyItem(HandlerLookup lookup, Object target, IItemPropertyDescriptor descriptor) {
        // A null lookup falls back to the shared HandlerLookup.DEFAULT_LOOKUP, so handlerLookup is
        // never null and resolveEditor can call it without a check.
        this.handlerLookup = MoreObjects.firstNonNull(lookup, HandlerLookup.DEFAULT_LOOKUP);
        this.target = target;
        this.descriptor = descriptor;
    }

    public String getCategory() {
        return descriptor.getCategory(target);
    }

    public String getDescription() {
        return descriptor.getDescription(target);
    }

    public String getDisplayName() {
        return descriptor.getDisplayName(target);
    }

    public String[] getFilterFlags() {
        return descriptor.getFilterFlags(target);
    }

    public Object getHelpContextIds() {
        return descriptor.getHelpContextIds(target);
    }

    public Object getFeature() {
        return descriptor.getFeature(target);
    }

    @Override
    public Object getId() {
        return descriptor.getId(target);
    }

    public ItemStyleListener createLabelProvider() {
        IItemLabelProvider provider = descriptor.getLabelProvider(target);
        // A new adapter is built on every call, so its font and color settings are not shared
        // between callers.
        return new ItemLabelAdapter(provider);
    }

    /**
     * The font, foreground and background fields are not read from the provider; they are base
     * values handed to FontResolver and ColorResolver when the provider answers with a URI, so a
     * URI answer is resolved against whatever values are set at that moment.
     */
    protected static class ItemLabelAdapter extends BaseItemLabelProvider
            implements ItemTextListener, ItemImageListener {
        private IItemLabelProvider provider;
        private Font font;
        private Color foreground;
        private Color background;

        public ItemLabelAdapter(IItemLabelProvider provider) {
            this.provider = provider;
        }

        public Font getFont() {
            return font;
        }

        public void setFont(Font font) {
            this.font = font;
        }

        public Color getForeground() {
            return foreground;
        }

        public void setForeground(Color foreground) {
            this.foreground = foreground;
        }

        public Color getBackground() {
            return background;
        }

        public void setBackground(Color background) {
            this.background = background;
        }

        @Override
        public String getText(Object target) {
            return provider.getText(target);
        }

        public Icon getObjectIcon(Object target) {
            // The provider's image object is turned into a Swing icon through the shared
            // IconRegistry.
            return IconRegistry.INSTANCE.getIcon(provider.getImage(target));
        }

        public Font getObjectFont(Object target) {
            // Font and colors are asked for only when the provider also implements the matching
            // EMF provider interface; otherwise null is returned.
            if (provider instanceof IItemFontProvider) {
                return resolveFont(((IItemFontProvider) provider).getFont(target));
            }
            return null;
        }

        public Color getObjectForeground(Object target) {
            if (provider instanceof IItemColorProvider) {
                return resolveColor(((IItemColorProvider) provider).getForeground(target));
            }
            return null;
        }

        public Color getObjectBackground(Object target) {
            if (provider instanceof IItemColorProvider) {
                return resolveColor(((IItemColorProvider) provider).getBackground(target));
            }
            return null;
        }

        /**
         * A URI is parsed into a color, a Color is kept as is, and any other value, including
         * null, gives null.
         */
        protected Color resolveColor(Object value) {
            if (value instanceof URI) {
                return uriToColor((URI) value);
            } else if (value instanceof Color) {
                return (Color) value;
            } else {
                return null;
            }
        }

        Color uriToColor(URI uri) {
            // A new ColorResolver is built per call from the current foreground and background.
            return new ColorResolver(foreground, background).parse(uri);
        }

        protected Font resolveFont(Object value) {
            if (value instanceof URI) {
                return uriToFont((URI) value);
            } else if (value instanceof Font) {
                return (Font) value;
            } else {
                return null;
            }
        }

        Font uriToFont(URI uri) {
            // A new FontResolver is built per call from the current base font.
            return new FontResolver(font).parseFont(uri);
        }
    }

    protected ItemStyleListener getLabelAdapter() {
        // Creates a fresh adapter each time rather than keeping one.
        return createLabelProvider();
    }

    public boolean matchesItem(PropertyElement item) {
        // Returns false for every item.
        return false;
    }

    /**
     * Creates property editor for property item
     */
    public PropertyEditor resolveEditor() {
        // The lookup searches value, type and descriptor handlers in turn; when none matches, no
        // editor is created and null is returned.
        PropertyHandler handler = handlerLookup.findHandler(target, descriptor);
        return handler != null ? handler.createEditor(target, descriptor) : null;
    }
}
