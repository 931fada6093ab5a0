/*
 * Turns an alias string into a key object that builds and reads variant URIs whose authority is
 * "alias". The static block hands registerHandler a function that maps any URI with that authority
 * back to a key through of(). Every key passes through a weakly held interning set, so equal
 * strings share one instance.
 */
package editor.provider;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WeakInterningHashSet;

/**
 * A variant URI which uses arbitrary alias key.
 */
public class AliasKey extends VariantUriResolver {
    private static final WeakInterningHashSet<AliasKey> INTERNED_KEYS;
    static {
        registerHandler((uri) -> {
            if ("alias".equals(uri.authority())) {
                // An alias URI with no segments fails here with IllegalArgumentException instead
                // of producing a key.
                Preconditions.checkArgument(uri.segmentCount() > 0, "URI must have alias key: %s", uri);
                return AliasKey.of(uri.segment(0));
            }
            return null;
        });
        
        // Hashing and equality look only at the key string, so intern() hands back an already
        // stored instance for an equal key rather than the newly built one.
        INTERNED_KEYS = new WeakInterningHashSet<AliasKey>() {
            private static final long serialVersionUID = 1L;
            
            protected int hash(AliasKey obj) {
                return Objects.hashCode(obj.getKey());
            }
            
            protected boolean isSame(AliasKey obj1, AliasKey obj2) {
                return Objects.equals(obj1.getKey(), obj2.getKey());
            }
            @Override
            protected boolean equals(AliasKey obj1, AliasKey obj2) {
                return isSame(obj1, obj2);
            }
            @Override
            protected int hashCode(AliasKey obj) {
                return hash(obj);
            }
        };
    }
    
    private final String key;
    
    private AliasKey(String key) {
        this.key = Objects.requireNonNull(key, "key");
    }
    
    public static AliasKey of(String key) {
        // When an equal key is already interned, the fresh instance is thrown away; a null key
        // throws NullPointerException in the constructor before interning is reached.
        return INTERNED_KEYS.intern(new AliasKey(key));
    }

    @Override
    public URI toUri(String variant) {
        return createVariantUri("alias", key, variant);
    }
    
    @Override
    public String formatUri(URI uri) {
        Preconditions.checkArgument(isVariantUri(uri), "URI must be alias variant");
        // The variant is read from the second segment; a URI that holds only the key segment
        // yields null.
        return uri.segmentCount() > 1 ? uri.segment(1) : null;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("key", key)
                .toString();
    }
    
}
