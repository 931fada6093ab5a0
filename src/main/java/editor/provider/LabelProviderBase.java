/*
 * Answers label, image, colour and font requests by forwarding each one to the matching provider
 * that findProvider returns for the object, and returns null when none is found. Each public
 * method calls a protected hook, so a subclass can replace one aspect, such as the text, while the
 * others keep delegating.
 */
package editor.provider;

import org.eclipse.emf.edit.provider.IItemColorProvider;
import org.eclipse.emf.edit.provider.IItemFontProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;

public abstract class LabelProviderBase extends DelegatingItemProvider {
    public String getText(Object object) {
        return getLabelText(object);
    }

    public Object getImage(Object object) {
        return getLabelImage(object);
    }

    public Object getForeground(Object object) {
        return getForegroundColor(object);
    }

    public Object getBackground(Object object) {
        return getBackgroundColor(object);
    }

    public Object getFont(Object object) {
        return getFontValue(object);
    }

    protected String getLabelText(Object object) {
        // Nothing is cached in this class; every call asks findProvider again.
        IItemLabelProvider labelProvider = findProvider(object, IItemLabelProvider.class);
        if (labelProvider != null) {
            return labelProvider.getText(object);
        }
        return null;
    }

    protected Object getLabelImage(Object object) {
        IItemLabelProvider labelProvider = findProvider(object, IItemLabelProvider.class);
        if (labelProvider != null) {
            return labelProvider.getImage(object);
        }
        return null;
    }

    protected Object getForegroundColor(Object object) {
        IItemColorProvider colorProvider = findProvider(object, IItemColorProvider.class);
        if (colorProvider != null) {
            return colorProvider.getForeground(object);
        }
        return null;
    }

    /**
     * Foreground and background look up the same provider type but are resolved by separate calls.
     */
    protected Object getBackgroundColor(Object object) {
        IItemColorProvider colorProvider = findProvider(object, IItemColorProvider.class);
        if (colorProvider != null) {
            return colorProvider.getBackground(object);
        }
        return null;
    }

    /**
     * A null result means either that no font provider was found or that the provider itself
     * returned null.
     */
    protected Object getFontValue(Object object) {
        IItemFontProvider fontProvider = findProvider(object, IItemFontProvider.class);
        if (fontProvider != null) {
            return fontProvider.getFont(object);
        }
        return null;
    }
}
