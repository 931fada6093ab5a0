/*
 * Describes variant URIs with the "localized" authority and a language tag as first segment,
 * keeping one shared instance per Locale. A static handler turns such URIs into schemes, toUri
 * builds them from a variant, and formatUri reads the variant back.
 */
package editor.provider;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Objects;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WeakInterningHashSet;

/**
 * A localized variant scheme, interned per {@link Locale}.
 */
public class LocaleScheme extends VariantUriResolver {

    static {
        // Runs once when the class loads, which VariantUriResolver brings about.
        registerHandler(uri -> {
            // Other authorities yield null. For a localized URI whose first segment is "de-CH",
            // Locale.Builder parses the tag and the interned scheme for that locale is returned; a
            // URI without segments fails the precondition.
            if ("localized".equals(uri.authority())) {
                Preconditions.checkArgument(uri.segmentCount() > 0, "URI must have locale: %s", uri);
                return of(new Locale.Builder().setLanguageTag(uri.segment(0)).build());
            }
            return null;
        });
    }

    private static final WeakInterningHashSet<LocaleScheme> interned = new WeakInterningHashSet<LocaleScheme>() {

        private static final long serialVersionUID = 1L;

        // Hashing and equality go by locale alone, so intern hands back the live scheme already
        // held for an equal locale; weak references let schemes no longer in use be collected.
        protected int localeHash(LocaleScheme scheme) {
            return Objects.hashCode(scheme.getLocale());
        }

        protected boolean sameLocale(LocaleScheme scheme, LocaleScheme other) {
            return Objects.equals(scheme.getLocale(), other.getLocale());
        }

        @Override
        protected boolean equals(LocaleScheme object, LocaleScheme otherObject) {
            return sameLocale(object, otherObject);
        }

        @Override
        protected int hashCode(LocaleScheme object) {
            return localeHash(object);
        }

    };

    private final Locale locale;

    private LocaleScheme(Locale locale) {
        this.locale = Objects.requireNonNull(locale, "locale");
    }

    /**
     * Get the interned LocaleScheme for a locale.
     *
     * @param locale The locale, not <code>null</code>.
     * @return The scheme of the locale.
     */
    public static LocaleScheme of(Locale locale) {
        // The constructor is private and called only here, so every instance is interned and
        // schemes with equal locales are the same object.
        return interned.intern(new LocaleScheme(locale));
    }

    @Override
    public URI toUri(String variant) {
        return createVariantUri("localized", locale.toLanguageTag(), variant);
    }

    @Override
    public String formatUri(URI uri) {
        Preconditions.checkArgument(isVariantUri(uri), "URI must be localized variant");
        // Segment 0 holds the locale tag, so the variant is segment 1; a URI with only the locale
        // yields null.
        return uri.segmentCount() > 1 ? uri.segment(1) : null;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("locale", locale)
                .toString();
    }

}
