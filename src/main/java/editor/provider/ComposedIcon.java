/*
 * Stacks several Swing icons into one icon. The Builder collects icons with offsets, shifts them
 * so that no offset is negative, and sizes the result to cover all of them. Painting draws the
 * icons in insertion order, so later ones cover earlier ones.
 */
package editor.provider;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.eclipse.emf.edit.provider.ComposedImage.Point;

public class ComposedIcon implements Icon {
  protected final int width;
  protected final int height;

  protected final Icon[] icons;
  protected final Point[] points;

  ComposedIcon(int width, int height, List<Icon> icons, List<Point> points) {
    // paintIcon reads one point per icon by index, so there must be at least as many points as
    // icons.
    assert icons.size() <= points.size();

    this.width = width;
    this.height = height;

    this.icons = icons.toArray(new Icon[icons.size()]);
    this.points = points.toArray(new Point[points.size()]);
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    // The copy is translated to (x, y) and clipped to this icon's bounds, and disposing it leaves
    // the caller's Graphics untouched.
    g = g.create(x, y, getIconWidth(), getIconHeight());
    for (int i = 0, count = icons.length; i < count; i++) {
      final Icon icon = icons[i];
      final Point point = points[i];
      icon.paintIcon(c, g, point.x, point.y);
    }
    g.dispose();
  }

  @Override
  public int getIconWidth() {
    return width;
  }

  @Override
  public int getIconHeight() {
    return height;
  }

  public static class Builder {
    protected final List<Icon> icons;
    protected final List<Point> points;

    private Builder() {
      icons = new ArrayList<>();
      points = new ArrayList<>();
    }

    public Builder addIcon(Icon icon) {
      return addIcon(icon, 0, 0);
    }

    public Builder addIcon(Icon icon, int x, int y) {
      final Point point = new Point();
      point.x = x;
      point.y = y;
      icons.add(icon);
      points.add(point);
      return this;
    }

    public Icon build() {
      final int size = points.size();
      // A single icon is returned as is, dropping its offset; an empty builder yields a 0 by 0
      // composed icon.
      if (size == 1) {
        return icons.get(0);
      }
      // Starting at 0 means only negative offsets cause a shift: 16x16 icons at (-4, 2) and (0, 0)
      // move to (0, 2) and (4, 0), giving a 20x18 icon.
      int minX = 0, minY = 0;
      for (int i = 0; i < size; i++) {
        final Point point = points.get(i);
        minX = Math.min(minX, point.x);
        minY = Math.min(minY, point.y);
      }
      int width = 0,
          height = 0;
      for (int i = 0; i < size; i++) {
        final Point point = points.get(i);
        point.x -= minX;
        point.y -= minY;

        final Icon icon = icons.get(i);
        width = Math.max(width, point.x + icon.getIconWidth());
        height = Math.max(height, point.y + icon.getIconHeight());
      }
      return new ComposedIcon(width, height, icons, points);
    }
  }
}
