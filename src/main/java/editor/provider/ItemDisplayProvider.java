/*
 * Turns model objects into labels, icons, colors and fonts for a Swing viewer by adapting each
 * object through the adapter factory to EMF item label, color and font providers. Each lookup goes
 * through a protected helper that logs runtime exceptions and turns them into null. A null answer
 * falls back: text to the object's toString, colors and font to the provider-wide values from the
 * setters, and the icon to null. Color and font values given as URIs are resolved against those
 * same provider-wide values. While auto-update is on, change notifications from the factory are
 * re-fired as label change events.
 */
package editor.provider;

import java.awt.Color;
import java.awt.Font;
import java.util.MissingResourceException;
import java.util.Objects;

import javax.swing.Icon;

import net.dalvavo.golf.widget.BaseLabelProvider;
import net.dalvavo.golf.widget.LabelChangeEvent;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IDisposable;
import org.eclipse.emf.edit.provider.IItemColorProvider;
import org.eclipse.emf.edit.provider.IItemFontProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.IUpdateableItemText;
import org.eclipse.emf.edit.provider.IViewerNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class ItemDisplayProvider extends BaseLabelProvider
    implements ItemTextSupport.ItemTextListener, ItemImageSupport.ItemImageListener, ItemStyleListener,
    IDisposable, INotifyChangedListener {
  private static final Logger logger = LoggerFactory.getLogger(ItemDisplayProvider.class);
  /**
   * Every log call in the lookup helpers carries this marker.
   */
  private static final Marker providerMarker = MarkerFactory.getMarker("provider");

  protected AdapterFactory adapterFactory;
  /**
   * The provider-wide font, foreground and background are returned when an object has no value of
   * its own, and they are the base for resolving URI values; each stays null until set.
   */
  protected Font font;
  protected Color foreground;
  protected Color background;
  /**
   * Off by default, so notifyChanged fires nothing until setAutoUpdate(true) is called.
   */
  protected boolean autoUpdate;

  public ItemDisplayProvider(AdapterFactory adapterFactory) {
    this.adapterFactory = adapterFactory;
    if (adapterFactory instanceof IChangeNotifier) {
      ((IChangeNotifier) adapterFactory).addListener(this);
    }
  }

  public AdapterFactory getAdapterFactory() {
    return adapterFactory;
  }

  /**
   * The change listener follows the factory: it leaves the old factory and joins the new one
   * before the field is replaced.
   */
  public void setAdapterFactory(AdapterFactory newAdapterFactory) {
    if (adapterFactory instanceof IChangeNotifier) {
      ((IChangeNotifier) adapterFactory).removeListener(this);
    }
    if (newAdapterFactory instanceof IChangeNotifier) {
      ((IChangeNotifier) newAdapterFactory).addListener(this);
    }
    adapterFactory = newAdapterFactory;
  }

  @Override
  public void dispose() {
    if (adapterFactory instanceof IChangeNotifier) {
      ((IChangeNotifier) adapterFactory).removeListener(this);
    }
    // The listener is removed before the base class is disposed.
    super.dispose();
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
  public String getText(Object object) {
    Object adapter = adapterFactory.adapt(object, IItemLabelProvider.class);
    if (adapter instanceof IItemLabelProvider) {
      IItemLabelProvider labelProvider = (IItemLabelProvider) adapter;
      String label = lookupText(labelProvider, object);
      // A label is returned only if both lookupText and localize give non-null; a null from either
      // falls through to the toString fallback.
      if (label != null && (label = localize(label)) != null) {
        return label;
      }
    }

    // With no usable label the object's toString is used, and a null object yields null rather
    // than the string "null".
    return Objects.toString(object, null);
  }

  public Icon getObjectIcon(Object object) {
    Object adapter = adapterFactory.adapt(object, IItemLabelProvider.class);
    if (adapter instanceof IItemLabelProvider) {
      IItemLabelProvider labelProvider = (IItemLabelProvider) adapter;
      // The symbol may be the missing-image URL from lookupImage or whatever the item provider
      // returns; toIcon converts it, and a null conversion means no icon.
      Object symbol = lookupImage(labelProvider, object);
      if (symbol != null) {
        Icon icon = toIcon(symbol);
        if (icon != null) {
          return icon;
        }
      }
    }

    return null;
  }

  public Color getObjectForeground(Object object) {
    Object adapter = adapterFactory.adapt(object, IItemColorProvider.class);
    if (adapter instanceof IItemColorProvider) {
      IItemColorProvider colorProvider = (IItemColorProvider) adapter;
      Object color = lookupForeground(colorProvider, object);
      if (color != null) {
        Color result = toColor(color);
        if (result != null) {
          return result;
        }
      }
    }

    // An object without its own color falls back to the provider-wide foreground, which may be
    // null.
    return getForeground();
  }

  public Color getObjectBackground(Object object) {
    Object adapter = adapterFactory.adapt(object, IItemColorProvider.class);
    if (adapter instanceof IItemColorProvider) {
      IItemColorProvider colorProvider = (IItemColorProvider) adapter;
      Object color = lookupBackground(colorProvider, object);
      if (color != null) {
        Color result = toColor(color);
        if (result != null) {
          return result;
        }
      }
    }

    return getBackground();
  }

  public Font getObjectFont(Object object) {
    Object adapter = adapterFactory.adapt(object, IItemFontProvider.class);
    if (adapter instanceof IItemFontProvider) {
      IItemFontProvider fontProvider = (IItemFontProvider) adapter;
      Object objectFont = lookupFont(fontProvider, object);
      if (objectFont != null) {
        Font result = toFont(objectFont);
        if (result != null) {
          return result;
        }
      }
    }

    return getFont();
  }

  public boolean isAutoUpdate() {
    return autoUpdate;
  }

  public void setAutoUpdate(boolean autoUpdate) {
    this.autoUpdate = autoUpdate;
  }

  public void refresh() {
    fireLabelChanged(new LabelChangeEvent(this));
  }

  @Override
  public void notifyChanged(Notification notification) {
    // With auto-update on, plain notifications always fire, while viewer notifications fire only
    // when they ask for a label update; the event carries the notifier as its element.
    if (isAutoUpdate() && (!(notification instanceof IViewerNotification)
        || ((IViewerNotification) notification).isLabelUpdate())) {
      fireLabelChanged(new LabelChangeEvent(this, notification.getNotifier()));
    }
  }

  protected String lookupText(IItemLabelProvider labelProvider, Object object) {
    try {
      // A runtime failure of the item provider is logged and becomes null, so getText falls back
      // instead of propagating the exception.
      return labelProvider.getText(object);
    } catch (RuntimeException e) {
      logger.warn(providerMarker, "Failed to get text for " + object, e);
    }
    return null;
  }

  protected Object lookupImage(IItemLabelProvider labelProvider, Object object) {
    try {
      return labelProvider.getImage(object);
    } catch (MissingResourceException e) {
      logger.warn(providerMarker, "Failed to get image: {}", e.getMessage());
      // A missing resource is logged with its message only and replaced by the classpath resource
      // /icons/full/obj16/missing_obj.png, looked up through the runtime class; other runtime
      // failures are logged as errors and give no image.
      return getClass().getResource("/icons/full/obj16/missing_obj.png");
    } catch (RuntimeException e) {
      logger.error(providerMarker, "Failed to get image for " + object, e);
    }
    return null;
  }

  protected String lookupUpdateableText(IUpdateableItemText updateableItemText, Object object) {
    try {
      return updateableItemText.getUpdateableText(object);
    } catch (RuntimeException e) {
      logger.warn(providerMarker, "Failed to get updateable text for " + object, e);
    }
    return null;
  }

  protected void applyText(IUpdateableItemText updateableItemText, Object object, String text) {
    try {
      // A failed set is logged and swallowed, so the caller gets no sign that the text was not
      // applied.
      updateableItemText.setText(object, text);
    } catch (RuntimeException e) {
      logger.warn(providerMarker, "Failed to set text of " + object, e);
    }
  }

  protected Object lookupForeground(IItemColorProvider colorProvider, Object object) {
    try {
      return colorProvider.getForeground(object);
    } catch (RuntimeException e) {
      logger.warn(providerMarker, "Failed to get foreground color for " + object, e);
    }
    return null;
  }

  protected Object lookupBackground(IItemColorProvider colorProvider, Object object) {
    try {
      return colorProvider.getBackground(object);
    } catch (RuntimeException e) {
      logger.warn(providerMarker, "Failed to get background color for " + object, e);
    }
    return null;
  }

  protected Object lookupFont(IItemFontProvider fontProvider, Object object) {
    try {
      return fontProvider.getFont(object);
    } catch (RuntimeException e) {
      logger.warn(providerMarker, "Failed to get font for " + object, e);
    }
    return null;
  }

  protected String localize(String string) {
    // Returning null from an override makes getText fall back to toString.
    return string;
  }

  protected Icon toIcon(Object object) {
    // Conversion is left to the IconRegistry singleton.
    return IconRegistry.INSTANCE.getIcon(object);
  }

  protected String localizeLabel(String label) {
    return label;
  }

  /**
   * URIs are resolved against this provider's current foreground and background, and a Color is
   * returned as it is; other types give null.
   */
  protected Color toColor(Object object) {
    if (object instanceof URI) {
      return resolveColor((URI) object);
    }
    if (object instanceof Color) {
      return (Color) object;
    }
    return null;
  }

  Color resolveColor(URI uri) {
    // A new resolver is built on each call from the current foreground and background, so setter
    // changes apply to the next resolved URI.
    return new ColorResolver(getForeground(), getBackground()).parse(uri);
  }

  protected Font toFont(Object object) {
    if (object instanceof URI) {
      return resolveFont((URI) object);
    }
    if (object instanceof Font) {
      return (Font) object;
    }
    return null;
  }

  Font resolveFont(URI uri) {
    // Resolved against the current provider-wide font, which may be null.
    return new FontResolver(getFont()).parseFont(uri);
  }

}
