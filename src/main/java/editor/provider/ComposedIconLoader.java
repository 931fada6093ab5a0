/*
 * Builds a Swing icon for an EMF ComposedImage by looking up each sub-image in the icon registry
 * with the same contexts, then stacking the found icons at the draw points that the ComposedImage
 * computes. Layout is worked out in base, unscaled sizes and then scaled once by the context scale
 * if any part was a ScaledIcon. Any other image object yields null.
 */
package editor.provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;

import org.eclipse.emf.edit.provider.ComposedImage;
import org.eclipse.emf.edit.provider.ComposedImage.Point;
import org.eclipse.emf.edit.provider.ComposedImage.Size;

public class ComposedIconLoader implements IconRegistry.ImageLoader {
  protected final IconRegistry registry;

  public ComposedIconLoader() {
    this(IconRegistry.INSTANCE);
  }

  public ComposedIconLoader(IconRegistry registry) {
    Objects.requireNonNull(registry, "registry");
    this.registry = registry;
  }

  @Override
  public Icon load(Object image, Set<IconRegistry.ImageContext> imageContexts) throws IOException {
    if (image instanceof ComposedImage) {
      return composeIcon((ComposedImage) image, imageContexts);
    }
    return null;
  }

  /**
   * Sub-images that the registry cannot resolve are skipped; if none resolve, null is returned.
   */
  protected Icon composeIcon(ComposedImage image, Set<IconRegistry.ImageContext> imageContexts) {
    final List<?> images = image.getImages();
    final int count = images.size();
    final List<Icon> icons = new ArrayList<>(count);
    final List<Size> sizes = new ArrayList<>(count);

    boolean scale = false;
    for (final Object each : images) {
      final Icon icon = registry.getIcon(each, imageContexts);
      if (icon == null) {
        continue;
      }
      final Size size = new Size();
      // A ScaledIcon contributes its base size so that all sizes and points stay in one unit until
      // the scaling step below.
      if (icon instanceof ScaledIcon) {
        final ScaledIcon scaledIcon = (ScaledIcon) icon;
        size.width = scaledIcon.getBaseWidth();
        size.height = scaledIcon.getBaseHeight();
        scale = true;
      } else {
        size.width = icon.getIconWidth();
        size.height = icon.getIconHeight();
      }
      icons.add(icon);
      sizes.add(size);
    }
    if (icons.isEmpty()) {
      return null;
    }
    final Size finalSize = image.getSize(sizes);
    final List<Point> points = image.getDrawPoints(finalSize);
    if (scale) {
      final double scaleValue = IconRegistry.ImageScale.getScale(imageContexts);
      finalSize.width = ScaledIcon.scale(finalSize.width, scaleValue);
      finalSize.height = ScaledIcon.scale(finalSize.height, scaleValue);
      for (final Point point : points) {
        point.x = ScaledIcon.scale(point.x, scaleValue);
        point.y = ScaledIcon.scale(point.y, scaleValue);
      }
    }
    // count is the number of sub-images, not of found icons, so this shortcut applies only when
    // the ComposedImage has exactly one image and that image resolved. It returns the icon itself
    // when the icon already fills the computed size at the origin.
    if (count == 1 && isOrigin(points.get(0))) {
      final Icon icon = icons.get(0);
      if (finalSize.width == icon.getIconWidth()
          && finalSize.height == icon.getIconHeight()) {
        return icon;
      }
    }
    return new ComposedIcon(finalSize.width, finalSize.height, icons, points);
  }

  private static boolean isOrigin(Point point) {
    return point.x == 0 && point.y == 0;
  }
}
