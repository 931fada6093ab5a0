package editor.provider;

import com.google.common.base.Strings;

import java.awt.Font;

import org.eclipse.emf.common.util.URI;

public class FontResolver {

	private final Font baseFont;

	public FontResolver(Font baseFont) {
		this.baseFont = baseFont;
	}

	public Font parseFont(URI fontUri) {
		if (!"font".equalsIgnoreCase(fontUri.scheme())) {
			return this.baseFont;
		}

		String family = this.parseFamily(fontUri);
		float size = this.parseSize(fontUri);
		int style = this.parseStyle(fontUri);

		if (this.baseFont != null) {
			// family is not specified, derived font from baseFont
			// if size or style is missing, derived from one position only
			if (family == null) {
				// Example: base Dialog 12 plain and font:/+2/bold give size 14 and BOLD, so the
				// result is deriveFont(BOLD, 14f).
				if (!Float.isNaN(size) && style >= 0) {
					return this.baseFont.deriveFont(style, size);
				} else if (!Float.isNaN(size)) {
					return this.baseFont.deriveFont(size);
				} else if (style >= 0) {
					return this.baseFont.deriveFont(style);
				} else {
					return this.baseFont;
				}
			}

			// When a family is named, a missing size or style is filled in from the base font so
			// that the full font can be built below.
			if (Float.isNaN(size)) {
				size = this.baseFont.getSize2D();
			}
			if (style < 0) {
				style = this.baseFont.getStyle();
			}
		}

		if (family != null && !Float.isNaN(size) && style >= 0) {
			// If nothing would change, the base font instance itself is returned.
			if (this.matches(this.baseFont, family, size, style)) {
				return this.baseFont;
			} else {
				// The Font constructor takes an int size, so deriveFont applies the float again to
				// keep fractional sizes such as 10.5.
				return new Font(family, style, (int) size).deriveFont(size);
			}
		}

		return this.baseFont;
	}

	String parseFamily(URI fontUri) {
		String family = fontUri.authority();
		return Strings.isNullOrEmpty(family) ? null : family;
	}

	float parseSize(URI fontUri) {
		if (fontUri.segmentCount() >= 1) {
			String segment = fontUri.segment(0);
			if (!segment.isEmpty()) {
				try {
					return this.parseSizeToken(segment);
				} catch (NumberFormatException e) {
					// A malformed size such as "12pt" is reported as an IllegalArgumentException
					// that carries the segment text.
					throw new IllegalArgumentException("Illegal font size segment: " + segment);
				}
			}
		}
		return Float.NaN;
	}

	float parseSizeToken(String token) {
		char first = token.charAt(0);
		switch (first) {
			case '+', '-' -> {
				if (this.baseFont == null) {
					throw new IllegalArgumentException("Delta size requires current font: " + token);
				} else {
					float num = Float.parseFloat(token.substring(1));
					// Example: base size 12 and the token "-2.5" give 9.5.
					return this.baseFont.getSize2D() + ((first == '+') ? num : -num);
				}
			}
			default -> {
				// Absolute size only; keywords such as 'large' or 'smaller' are not supported.
				return Float.parseFloat(token);
			}
		}
	}

	int parseStyle(URI fontUri) {
		if (fontUri.segmentCount() >= 2) {
			String styleWord = fontUri.segment(1);
			// Only these four exact lowercase words are recognised. Any other word falls through
			// to -1, like a missing segment, unlike a bad size, which throws.
			switch (styleWord) {
				case "normal" -> { return Font.PLAIN; }
				case "bold" -> { return Font.BOLD; }
				case "italic" -> { return Font.ITALIC; }
				case "bold+italic" -> { return Font.BOLD | Font.ITALIC; }
			}
		}
		// unspecified
		return -1;
	}

	boolean matches(Font font, String family, float size, int style) {
		if (font == null) {
			return false;
		}
		if (!family.equals(font.getName())) {
			return false;
		}
		// Sizes are compared as exact floats.
		if (size != font.getSize2D()) {
			return false;
		}
		if (style != font.getStyle()) {
			return false;
		}
		return true;
	}
}
