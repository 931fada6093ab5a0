package editor.provider;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.eclipse.emf.common.util.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the image objects of item providers (icons, images, URLs, URIs, composed images) into Swing icons
 * through its loaders, and keeps each icon once made.
 */
public class IconRegistry {

	private static final Logger logger = LoggerFactory.getLogger(IconRegistry.class);

	public static final IconRegistry INSTANCE = new IconRegistry();

	/**
	 * Loads the icon of an image object, or gives null when it does not handle that kind of image.
	 */
	public interface ImageLoader {

		Icon load(Object image, Set<ImageContext> imageContexts) throws IOException;
	}

	/**
	 * A condition an icon is loaded for.
	 */
	public interface ImageContext {
	}

	/**
	 * The factor icons are drawn larger by, on screens with more pixels per point.
	 */
	public static final class ImageScale implements ImageContext {

		private final double scale;

		public ImageScale(double scale) {
			this.scale = scale;
		}

		/**
		 * The scale among the contexts; 1 without one.
		 */
		public static double getScale(Set<ImageContext> imageContexts) {
			for (ImageContext context : imageContexts) {
				if (context instanceof ImageScale) {
					return ((ImageScale) context).scale;
				}
			}
			// Without a scale context the icon keeps its natural size.
			return 1;
		}

		@Override
		public boolean equals(Object obj) {
			// Equal scales must hit the same cache entry; they are compared exactly, with no
			// tolerance.
			return obj instanceof ImageScale && ((ImageScale) obj).scale == scale;
		}

		@Override
		public int hashCode() {
			return Double.hashCode(scale);
		}
	}

	/**
	 * Order matters: composed images are tried before plain images and URLs, and the first
	 * non-null icon wins.
	 */
	protected final List<ImageLoader> loaders = List.of(new ComposedIconLoader(this), IconRegistry::loadImage);

	/**
	 * Keyed by image and contexts together, so one image gets one icon per scale. Nulls and
	 * failures are never stored, so they are loaded again on every call.
	 */
	private final Map<List<Object>, Icon> icons = new ConcurrentHashMap<>();

	public Icon getIcon(Object image) {
		return getIcon(image, Collections.emptySet());
	}

	/**
	 * The first loader's icon for the image, or null when the image is null, no loader handles it
	 * or loading fails.
	 */
	public Icon getIcon(Object image, Set<ImageContext> imageContexts) {
		if (image == null) {
			return null;
		}
		if (image instanceof Icon) {
			// Icons are returned unchanged, with no caching and no scaling for the contexts.
			return (Icon) image;
		}
		List<Object> key = Arrays.asList(image, imageContexts);
		Icon icon = icons.get(key);
		if (icon == null) {
			icon = load(image, imageContexts);
			if (icon != null) {
				icons.put(key, icon);
			}
		}
		return icon;
	}

	protected Icon load(Object image, Set<ImageContext> imageContexts) {
		for (ImageLoader loader : loaders) {
			try {
				Icon icon = loader.load(image, imageContexts);
				if (icon != null) {
					return icon;
				}
			} catch (IOException | RuntimeException e) {
				// A failing loader ends the search, and the loaders after it are not tried.
				logger.warn("Failed to load image " + image, e); //$NON-NLS-1$
				return null;
			}
		}
		return null;
	}

	/**
	 * Images and URLs or URIs of images; a scale other than 1 gives a {@link ScaledIcon}.
	 */
	static Icon loadImage(Object image, Set<ImageContext> imageContexts) throws IOException {
		Image loaded;
		if (image instanceof Image) {
			loaded = (Image) image;
		} else if (image instanceof URL || image instanceof URI) {
			// A URI goes through its string form, so only schemes java.net.URL accepts can be
			// read.
			BufferedImage read = ImageIO.read(new URL(image.toString()));
			// ImageIO gives null when no installed reader knows the format.
			if (read == null) {
				throw new IOException("Unknown image format: " + image); //$NON-NLS-1$
			}
			loaded = read;
		} else {
			return null;
		}
		ImageIcon icon = new ImageIcon(loaded);
		double scale = ImageScale.getScale(imageContexts);
		// Exact compare: only a scale of exactly 1 keeps the plain icon.
		return scale == 1 ? icon : new ScaledIcon(icon, scale);
	}
}
