/*
 * Static helpers that read a property's value, label text, image or choices, either from an item
 * property source plus a property id or directly from a descriptor. Source-based methods first
 * look up the descriptor and yield null or an empty list when there is none. Values that are
 * themselves property sources are unwrapped. Typed variants fall back to a caller-supplied default
 * when the value is not an instance of the requested class.
 */
package editor.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;

public class ValueConverter {

  public static Object getPropertyValue(IItemPropertySource itemPropertySource, Object object, Object propertyId) {
    Objects.requireNonNull(itemPropertySource, "itemPropertySource");
    // A missing descriptor and a null property value both produce null, so callers cannot tell
    // them apart.
    IItemPropertyDescriptor itemPropertyDescriptor = itemPropertySource.getPropertyDescriptor(object, propertyId);
    if (itemPropertyDescriptor != null) {
      return unwrapEditableValue(itemPropertyDescriptor.getPropertyValue(object));
    }
    return null;
  }

  /**
   * Example: with clazz String, an Integer value of 5 returns defaultValue, and so does null,
   * because isInstance(null) is false.
   */
  public static <T> T getTypedPropertyValue(IItemPropertySource itemPropertySource, Object object, Object propertyId, Class<T> clazz, T defaultValue) {
    return castOrDefault(getPropertyValue(itemPropertySource, object, propertyId), clazz, defaultValue);
  }

  public static Object getDescriptorValue(IItemPropertyDescriptor itemPropertyDescriptor, Object object) {
    Objects.requireNonNull(itemPropertyDescriptor, "itemPropertyDescriptor");

    return unwrapEditableValue(itemPropertyDescriptor.getPropertyValue(object));
  }

  public static <T> T getTypedDescriptorValue(IItemPropertyDescriptor itemPropertyDescriptor, Object object, Class<T> clazz, T defaultValue) {
    return castOrDefault(getDescriptorValue(itemPropertyDescriptor, object), clazz, defaultValue);
  }

  public static String getPropertyText(IItemPropertySource itemPropertySource, Object object, Object propertyId) {
    Objects.requireNonNull(itemPropertySource, "itemPropertySource");
    IItemPropertyDescriptor itemPropertyDescriptor = itemPropertySource.getPropertyDescriptor(object, propertyId);
    if (itemPropertyDescriptor != null) {
      IItemLabelProvider itemLabelProvider = itemPropertyDescriptor.getLabelProvider(object);
      // Text is taken from the raw value, not the unwrapped editable value that getPropertyValue
      // returns; a null value gives null without asking the label provider.
      Object value = itemPropertyDescriptor.getPropertyValue(object);
      if (itemLabelProvider != null && value != null) {
        return itemLabelProvider.getText(value);
      }
    }

    return null;
  }

  public static String getDescriptorText(IItemPropertyDescriptor itemPropertyDescriptor, Object object) {
    Objects.requireNonNull(itemPropertyDescriptor, "itemPropertyDescriptor");

    IItemLabelProvider itemLabelProvider = itemPropertyDescriptor.getLabelProvider(object);
    Object value = itemPropertyDescriptor.getPropertyValue(object);

    if (itemLabelProvider != null && value != null) {
      return itemLabelProvider.getText(value);
    }

    return null;
  }

  public static Object getPropertyImage(IItemPropertySource itemPropertySource, Object object, Object propertyId) {
    Objects.requireNonNull(itemPropertySource, "itemPropertySource");
    IItemPropertyDescriptor itemPropertyDescriptor = itemPropertySource.getPropertyDescriptor(object, propertyId);
    if (itemPropertyDescriptor != null) {
      IItemLabelProvider itemLabelProvider = itemPropertyDescriptor.getLabelProvider(object);
      Object value = itemPropertyDescriptor.getPropertyValue(object);
      if (itemLabelProvider != null && value != null) {
        // The image is whatever the label provider returns, passed on untyped as an Object.
        return itemLabelProvider.getImage(value);
      }
    }

    return null;
  }

  public static Object getDescriptorImage(IItemPropertyDescriptor itemPropertyDescriptor, Object object) {
    Objects.requireNonNull(itemPropertyDescriptor, "itemPropertyDescriptor");

    IItemLabelProvider itemLabelProvider = itemPropertyDescriptor.getLabelProvider(object);
    Object value = itemPropertyDescriptor.getPropertyValue(object);

    if (itemLabelProvider != null && value != null) {
      return itemLabelProvider.getImage(value);
    }

    return null;
  }

  public static Collection<?> getChoiceOfValuesFromFactory(AdapterFactory factory, Object object, Object propertyId) {
    // Adapting may yield null or an adapter of another type, and both end in an empty list rather
    // than an exception.
    Object adaptedObject = factory.adapt(object, IItemPropertySource.class);
    return adaptedObject instanceof IItemPropertySource ? getPropertyChoices((IItemPropertySource) adaptedObject, object, propertyId) : Collections.emptyList();
  }

  public static Collection<?> getPropertyChoices(IItemPropertySource itemPropertySource, Object object, Object propertyId) {
    Objects.requireNonNull(itemPropertySource, "itemPropertySource");

    IItemPropertyDescriptor itemPropertyDescriptor = itemPropertySource.getPropertyDescriptor(object, propertyId);
    if (itemPropertyDescriptor != null) {
      return getDescriptorChoices(itemPropertyDescriptor, object);
    }
    return Collections.emptyList();
  }

  public static Collection<?> getDescriptorChoices(IItemPropertyDescriptor itemPropertyDescriptor, Object object) {
    Objects.requireNonNull(itemPropertyDescriptor, "itemPropertyDescriptor");

    // A null choice list is turned into an immutable empty list, so callers can iterate without a
    // null check but must not modify the result.
    Collection<?> result = itemPropertyDescriptor.getChoiceOfValues(object);
    return result != null ? result : Collections.emptyList();
  }

  public static Object unwrapEditableValue(Object value) {
    // The value serves as both receiver and argument, so a property-source value is asked for its
    // own editable value. Only one level is unwrapped; a result that is again a property source is
    // returned as is.
    return value instanceof IItemPropertySource ? ((IItemPropertySource) value).getEditableValue(value) : value;
  }

  public static <T> T getTypedValue(Object value, Class<T> clazz, T defaultValue) {
    // Unwrapping first means the class check is made against the editable value, not the wrapper.
    value = unwrapEditableValue(value);
    return castOrDefault(value, clazz, defaultValue);
  }

  static <T> T castOrDefault(Object value, Class<T> clazz, T defaultValue) {
    // Shared by all typed variants: a null value and a value of the wrong type both give
    // defaultValue, which may itself be null.
    return clazz.isInstance(value) ? clazz.cast(value) : defaultValue;
  }

}
