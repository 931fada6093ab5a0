/*
 * Turns color URIs into AWT colors: parse checks for the color scheme and dispatches on the
 * authority to an RGB, RGBA or HSB parser, each reading the path segments as components. RGB and
 * RGBA segments must be integers from 0 to 255. HSB segments are decimal numbers, or may name the
 * foreground or background default, in which case that color's own HSB component is used. A
 * malformed or out-of-range URI ends in an IllegalArgumentException.
 */
package editor.provider;

import java.awt.Color;
import java.text.MessageFormat;

import org.eclipse.emf.common.util.URI;

/**
 * A resolver for parsing a color URI.
 */
public class ColorResolver {
  private final Color foreground;
  private final Color background;
  /**
   * Scratch array reused by toHsbComponent; once it exists Color.RGBtoHSB fills it in place, so
   * each call overwrites the values of the previous one.
   */
  private transient float[] hsbBuffer;

  /**
   * Either default may be null; a default is only needed when an HSB segment names it or is empty
   * or missing.
   */
  public ColorResolver(Color defaultForeground, Color defaultBackground) {
    this.foreground = defaultForeground;
    this.background = defaultBackground;
  }

  public Color parse(URI uri) {
    if ("color".equalsIgnoreCase(uri.scheme()) && uri.hasAuthority()) {
      switch (uri.authority()) {
        case "rgb":
          return parseRgb(uri);
        case "rgba":
          return parseRgba(uri);
        case "hsb":
          return parseHsb(uri);
      }
    }
    throw new IllegalArgumentException("Unexpected color scheme: " + uri);
  }

  Color parseRgb(URI uri) {
    if (uri.segmentCount() != 3) {
      throw new IllegalArgumentException("The RGB URI requires 3 segments: " + uri);
    }
    try {
      final int r = parseComponent(uri, 0, 0, 255);
      final int g = parseComponent(uri, 1, 0, 255);
      final int b = parseComponent(uri, 2, 0, 255);
      return new Color(r, g, b);
    } catch (final NumberFormatException e) {
      throw new IllegalArgumentException("Illegal RGB uri: " + uri, e);
    }
  }

  Color parseRgba(URI uri) {
    if (uri.segmentCount() != 4) {
      throw new IllegalArgumentException("The RGBA URI requires 4 segments: " + uri);
    }
    try {
      final int r = parseComponent(uri, 0, 0, 255);
      final int g = parseComponent(uri, 1, 0, 255);
      final int b = parseComponent(uri, 2, 0, 255);
      final int a = parseComponent(uri, 3, 0, 255);
      return new Color(r, g, b, a);
    } catch (final NumberFormatException e) {
      throw new IllegalArgumentException("Illegal RGB uri: " + uri, e);
    }
  }

  Color parseHsb(URI uri) {
    try {
      final float h = parseFloatComponent(uri, 0, 0, 360);
      final float s = parseFloatComponent(uri, 1, 0, 1);
      final float b = parseFloatComponent(uri, 2, 0, 1);
      return Color.getHSBColor(h, s, b);
    } catch (final NumberFormatException e) {
      throw new IllegalArgumentException("Illegal HSB uri: " + uri, e);
    }
  }

  int parseComponent(URI uri, int i, int min, int max) {
    final String value = uri.segment(i);
    final int n = Integer.parseInt(value);
    if (n < min || n > max) {
      throw new IllegalArgumentException(
          MessageFormat.format("A color component ''{0}'' is out of range : {1}", value, uri));
    }
    return n;
  }

  float parseFloatComponent(URI uri, int i, float min, float max) {
    // a missing segment is treated as empty, which resolves to the foreground color
    final String value = uri.segmentCount() > i ? uri.segment(i) : "";
    final Color namedColor = resolveNamedColor(uri, value);
    if (namedColor != null) {
      return toHsbComponent(namedColor, i);
    }
    // Example: "0.5" as saturation gives 0.5, "180" as hue gives 0.5 after the division below, and
    // "400" as hue is rejected by the range check.
    final float n = Float.parseFloat(value);
    if (n < min || n > max) {
      throw new IllegalArgumentException(
          MessageFormat.format("A color component ''{0}'' is out of range : {1}", value, uri));
    }
    // Color takes fractions: a hue in degrees is divided by its maximum, 360; the others have 1.
    return n / max;
  }

  Color resolveNamedColor(URI uri, String value) {
    if (value.isEmpty() || "foreground".equalsIgnoreCase(value)) {
      if (foreground == null) {
        throw new IllegalArgumentException("The URI requires foreground color: " + uri);
      }
      return foreground;
    }
    if ("background".equalsIgnoreCase(value)) {
      if (background == null) {
        throw new IllegalArgumentException("The URI requires background color: " + uri);
      }
      return background;
    }
    return null;
  }

  /**
   * Index 0, 1 or 2 picks hue, saturation or brightness, so segment i maps to the same component
   * of the named color; its alpha is ignored.
   */
  float toHsbComponent(Color color, int i) {
    hsbBuffer =
        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsbBuffer);
    return hsbBuffer[i];
  }
}
