package editor.provider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Helpers for the item-provider adapter factory registry.
 */
public final class RegistryUtil {

	private RegistryUtil() {
	}

	/**
	 * Registers each entry of the registry again under the key the mapper gives for its key;
	 * keys mapped to null are left as they are.
	 */
	public static void addKeyMapper(Map<Collection<?>, Object> registry,
			Function<Collection<?>, Collection<?>> keyMapper) {
		// Mapped entries are collected apart and added after the loop, because putting into the
		// registry while forEach walks it is a concurrent modification. A mapped key overwrites
		// any existing entry with the same key.
		Map<Collection<?>, Object> mapped = new HashMap<>();
		registry.forEach((key, value) -> {
			Collection<?> mappedKey = keyMapper.apply(key);
			if (mappedKey != null) {
				mapped.put(mappedKey, value);
			}
		});
		registry.putAll(mapped);
	}
}
