package editor.provider;

import java.util.MissingResourceException;

import javax.swing.Icon;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * A label provider that gets labels and icons of elements through their {@link ColumnKeys}
 * adapter for a fixed key.
 */
public class ElementLabelProvider extends ItemDisplayProvider {
  /**
   * The key passed to the ColumnKeys adapter; it is distinct from the element parameters of the
   * methods below.
   */
  protected final Object element;
  
  private static final Logger logger = LoggerFactory.getLogger(ElementLabelProvider.class);
  private static final Marker marker = MarkerFactory.getMarker("provider");
  
  /**
   * Constructs this label provider.
   *
   * @param adapterFactory an {@code AdapterFactory}
   * @param element the key passed to the {@link ColumnKeys} adapter when getting labels and images
   */
  public ElementLabelProvider(AdapterFactory adapterFactory, Object element) {
    super(adapterFactory);
    this.element = element;
  }

  // public accessor methods
  // ------------------------
  public Object getElement() {
    return element;
  }

  /**
   * Gets the {@code Label} of the specified {@code element} to display on the view component for
   * the element.<br/>
   * If the {@code element} does not have the label, falls back to the super implementation.
   *
   * @param element an element for which the {@code Label} returned
   * @return the {@code Label} to display on view components
   */
  @Override
  public String getText(Object element) {
    // Falls back to the superclass when there is no ColumnKeys adapter, when it gives no label, or
    // when localize gives null.
    final Object columnKeys = adapterFactory.adapt(element, ColumnKeys.class);
    if (columnKeys instanceof ColumnKeys) {
      final String name = getLabel((ColumnKeys) columnKeys, element);
      if (name != null) {
        final String text = localize(name);
        if (text != null) {
          return text;
        }
      }
    }
    return super.getText(element);
  }

  /**
   * Gets the {@code Icon} of the specified {@code element} to display on the view component for the {@code element}.
   * If the {@code element} does not have the image, falls back to the super implementation.
   *
   * @param element an element for which the {@code Icon} returned
   * @return the {@code Icon} to display on view components
   */
  @Override
  public Icon getObjectIcon(Object element) {
    // Falls back to the superclass when there is no adapter, no image, or toIcon cannot turn the
    // image into an icon.
    final Object columnKeys = adapterFactory.adapt(element, ColumnKeys.class);
    if (columnKeys instanceof ColumnKeys) {
      final Object image = getImage((ColumnKeys) columnKeys, element);
      if (image != null) {
        final Icon icon = toIcon(image);
        if (icon != null) {
          return icon;
        }
      }
    }
    return super.getObjectIcon(element);
  }

  protected String getLabel(ColumnKeys columnKeys, Object element) {
    return columnKeys.getFeatureText(element, this.element);
  }

  /**
   * A missing resource is replaced by the placeholder icon resource, whose URL is null if that
   * file is absent. Any other runtime failure is logged and gives null, so the caller falls back
   * to the superclass.
   */
  protected Object getImage(ColumnKeys columnKeys, Object element) {
    Object image;
    try {
      image = columnKeys.getFeatureImage(element, this.element);
    } catch (MissingResourceException e) {
      logger.warn(marker, "Failed to get image: {}", e.getMessage());
      image = getClass().getResource("/icons/full/obj16/missing_obj.png");
    } catch (RuntimeException e) {
      logger.error(marker, "Failed to get image for " + element, e);
      image = null;
    }
    return image;
  }
}
