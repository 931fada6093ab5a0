/*
 * Builds a Swing StyledDocument from the EMF styled label of a model object. The object is adapted
 * to IItemStyledLabelProvider, a plain String result is wrapped as an unstyled StyledString, and
 * each fragment is appended with a matching Swing style. Styles live in one StyleContext shared by
 * every document this provider builds, keyed by a string derived from the EMF style, so a style is
 * created on first use and reused afterwards. Fragment colors and fonts are resolved from their
 * URIs.
 */
package editor.provider;

import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;
import java.util.Objects;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.edit.provider.IItemStyledLabelProvider;
import org.eclipse.emf.edit.provider.StyledString;

public class StyledTextDocumentProvider implements StyledTextProvider {
  /**
   * The adapter factory to query for styled text objects.
   */
  private final AdapterFactory adapterFactory;
  /**
   * The style context for styled text.
   */
  private final StyleContext styleContext;

  public StyledTextDocumentProvider(AdapterFactory adapterFactory) {
    this.adapterFactory = adapterFactory;
    // One context for the provider's lifetime, so styles added while building one document are
    // found again by later documents.
    this.styleContext = new StyleContext();
  }

  public StyledDocument getStyledDocument(Object object) {
    IItemStyledLabelProvider adapter = AdapterUtil.adapt(adapterFactory, object, IItemStyledLabelProvider.class);
    if (adapter != null) {
      Object styledText = adapter.getStyledText(object);
      // No adapter and a null styled text both give null rather than an empty document.
      if (styledText == null) {
        return null;
      }
      if (styledText instanceof String) {
        styledText = new StyledString((String) styledText);
      }
      return buildDocument((StyledString) styledText, styleContext);
    }
    return null;
  }

  private StyledDocument buildDocument(StyledString styledText, StyleContext context) {
    StyledDocument document = new DefaultStyledDocument(context);
    for (Iterator<StyledString.Fragment> iterator = styledText.iterator(); iterator.hasNext();) {
      StyledString.Fragment fragment = iterator.next();
      String string = fragment.getString();
      String styleKey = styleKey(fragment.getStyle());
      Style style;
      // A style already registered under the same key is reused; otherwise createStyle builds and
      // registers one.
      if (context.getStyle(styleKey) != null) {
        style = context.getStyle(styleKey);
      } else {
        style = createStyle(context, fragment.getStyle());
      }
      try {
        // Each fragment is appended at the current end, so fragments keep their order; for example
        // "ab" followed by "cd" gives "abcd".
        document.insertString(document.getLength(), string, style);
        // Keeps the logical style of the first paragraph the default one, so attributes a fragment
        // leaves unset do not resolve through another fragment's style.
        document.setLogicalStyle(0, context.getStyle(StyleContext.DEFAULT_STYLE));
      } catch (BadLocationException e) {
        // On a bad location the document built so far is returned and the remaining fragments are
        // dropped.
        return document;
      }
    }
    return document;
  }

  /**
   * Creates a Swing style for the given EMF style, cached in the given context.
   */
  private Style createStyle(StyleContext context, StyledString.Style emfStyle) {
    // The style is registered under its key with the default style as parent, so any attribute not
    // set below is inherited from the default.
    Style swing = context.addStyle(styleKey(emfStyle), context.getStyle(StyleContext.DEFAULT_STYLE));

    if (emfStyle.getForegroundColor() != null) {
      StyleConstants.setForeground(swing, resolveColor(emfStyle.getForegroundColor()));
    }
    if (emfStyle.getBackgoundColor() != null) {
      StyleConstants.setBackground(swing, resolveColor(emfStyle.getBackgoundColor()));
    }
    if (emfStyle.getFont() != null) {
      // Only the family and size of the resolved font are copied. Border, underline and strikeout
      // settings are part of the key but are not transferred to the Swing style.
      Font font = new FontResolver(null).parseFont(emfStyle.getFont());
      StyleConstants.setFontFamily(swing, font.getFamily());
      StyleConstants.setFontSize(swing, font.getSize());
    }

    return swing;
  }

  /**
   * Created with null foreground and background and shared by every color lookup of this provider.
   */
  private final ColorResolver colorResolver = new ColorResolver(null, null);

  /**
   * Resolves a color URI.
   *
   * @param uri resolve this URI
   * @return the resolved color
   */
  private Color resolveColor(URI uri) {
    return colorResolver.parse(uri);
  }

  private String styleKey(StyledString.Style style) {
    // NO_STYLE is matched by identity and keyed by its own toString.
    if (style == StyledString.Style.NO_STYLE) { // singleton
      return StyledString.Style.NO_STYLE.toString();
    }
    // Any other style is keyed by the decimal string of a hash over its nine attributes, so styles
    // with equal attributes share one Swing style.
    return "" + Objects.hash(
        style.getBackgoundColor(),
        style.getBorderColor(),
        style.getBorderStyle(),
        style.getFont(),
        style.getForegroundColor(),
        style.getStrikeoutColor(),
        style.getUnderlineColor(),
        style.getUnderlineStyle(),
        style.isStrikedout());
  }

}
