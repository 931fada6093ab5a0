package editor.provider;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import org.eclipse.emf.common.util.URI;

/**
 * Resolves URIs with the 'variant' scheme and converts them to and from
 * a readable form.
 */
public abstract class VariantUriResolver {
  public static final String VARIANT_SCHEME = "variant";

  /**
   * Internal registry of handler factories for {@link VariantUriResolver}s,
   * held in a concurrent {@link Queue}.
   */
  private static Queue<Function<URI, VariantUriResolver>> uriHandlers = new ConcurrentLinkedQueue<>();

  static {
    // AliasKey and LocaleScheme register their handlers when they are initialised.
    try {
      Class.forName(AliasKey.class.getName());
      Class.forName(LocaleScheme.class.getName());
    } catch (ClassNotFoundException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Create an {@link URI} from a type like a {@link String}, that might
   * start with 'variant' (based on {@link #VARIANT_SCHEME}).
   *
   * @param maybeVariantUri
   *          the object that might be a variant URI string
   * @return null or a parsed variant URI
   */
  public static URI toVariantUri(Object maybeVariantUri) {
    // The prefix check is case-sensitive and also matches strings without a colon; the parsed URI
    // is only checked further in isVariantUri.
    if (maybeVariantUri instanceof String s && s.startsWith(VARIANT_SCHEME)) {
      try {
        return URI.createURI(s);
      } catch (IllegalArgumentException e) { /* ignore invalid URI */
      }
    }
    return null;
  }

  /**
   * Finds a resolver for a specific variant URI.
   * Return {@code null} if no handler is registered
   *
   * @param variantUri
   *          the variant URI
   * @return null or a specific handler for this URI.
   */
  public static VariantUriResolver resolveHandler(URI variantUri) {
    if (isVariantUri(variantUri)) {
      // Handlers are asked in registration order; the first non-null resolver wins.
      for (Function<URI, VariantUriResolver> uriHandler : uriHandlers) {
        VariantUriResolver resolver = uriHandler.apply(variantUri);
        if (resolver != null) {
          return resolver;
        }
      }
    }
    return null;
  }

  /**
   * Create a readable URI from a 'variant:'-URI.
   *
   * @param variantUri
   *          the variant URI
   * @return {@code null} or a readable representation of the variant URI
   */
  public abstract String formatUri(URI variantUri);

  /**
   * Creates a {@link URI} from a readable URI.
   *
   * @param artifactUri
   *          the readable URI
   * @return {@code null} or a variant representation of the readable URI
   */
  public abstract URI toUri(String artifactUri);

  /**
   * Returns true for hierarchical URIs with the 'variant' scheme
   *
   * @param uri
   *          the URI to check
   * @return true or false
   */
  protected static boolean isVariantUri(URI uri) {
    // The scheme comparison ignores case, unlike the prefix check in toVariantUri.
    return uri.isHierarchical() && VARIANT_SCHEME.equalsIgnoreCase(uri.scheme());
  }

  /**
   * Create a hierarchical variant URI.
   *
   * @param authority
   *          the authority of the URI
   * @param segments
   *          the path segments
   */
  protected URI createVariantUri(String authority, String... segments) {
    return URI.createHierarchicalURI(VARIANT_SCHEME, authority, null, segments, null, null);
  }

  protected static void registerHandler(Function<URI, VariantUriResolver> uriHandler) {
    uriHandlers.offer(uriHandler);
  }
}
