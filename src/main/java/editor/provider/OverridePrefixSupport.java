/*
 * Adds a key mapper to the global adapter factory descriptor registry. A key list whose first
 * element is a string starting with "override:" is mapped to a copy of the list with that prefix
 * removed from the first element.
 */
package editor.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.eclipse.emf.edit.provider.ComposedAdapterFactory;

public interface OverridePrefixSupport {
    /**
     * <p>Registers "override:" prefix support into {@link ComposedAdapterFactory}.
     */
    public static void registerOverridePrefix() {
        Function<Collection<?>, Collection<?>> overridePrefixMapper = (pkgList) -> {
            Iterator<?> i = pkgList.iterator();
            if (i.hasNext()) {
                Object pkgName = i.next();
                if (pkgName instanceof String && ((String) pkgName).startsWith("override:")) {
                    String overriddenName = ((String) pkgName).substring("override:".length());
                    // The copy is changed rather than the argument, so the caller's list keeps its
                    // prefix; for example ["override:pkg", X] maps to ["pkg", X].
                    List<Object> overriddenPkgList = new ArrayList<>(pkgList);
                    overriddenPkgList.set(0, overriddenName);
                    return overriddenPkgList;
                }
            }
            // Null means no mapping, as for an empty list or a first key without the prefix.
            return null;
        };
        
        RegistryUtil.addKeyMapper(
                (ComposedAdapterFactory.Descriptor.Registry.Impl) ComposedAdapterFactory.Descriptor.Registry.INSTANCE,
                overridePrefixMapper);
    }
}
