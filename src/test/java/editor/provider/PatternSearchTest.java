/*
 * Checks that search and replace reach a class's name through the pattern matcher its item
 * provider offers, which the library finds for classes in a resource of the domain's resource set.
 */
package editor.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.junit.jupiter.api.Test;

/**
 * J16: search and replace over the matchable attribute (here the name) that a model's item
 * provider, derived from {@link ExtendedModelElementItemProvider}, offers as its {@link PatternMatcher}.
 */
class PatternSearchTest {

	final ResourceSetEditingDomain domain = new ResourceSetEditingDomain(
			new ComposedAdapterFactory(new ItemProvidersTest.ClassProviderFactory()), new BasicCommandStack());

	/**
	 * Putting the class in a resource of the domain's set lets the library find its item provider
	 * and so its matcher.
	 */
	EClass inDomain(String name) {
		EClass eClass = EcoreModel.newClass(name);
		Resource resource = new ResourceImpl(URI.createURI("test:/" + name));
		resource.getContents().add(eClass);
		domain.getResourceSet().getResources().add(resource);
		return eClass;
	}

	@Test
	void findsAndReplacesPlainTextThroughTheItemProvidersMatcher() {
		EClass dotted = inDomain("Order.Line");
		EClass other = inDomain("OrderXLine");
		// Plain text, ignoring case: the dot matches only a dot, so OrderXLine does not match.
		Pattern pattern = PatternUtil.compile("order.line", false, false);

		assertTrue(PatternUtil.matches(dotted, pattern));
		assertFalse(PatternUtil.matches(other, pattern));

		// quoteReplacement keeps $ and the backslash literal, so the whole name becomes exactly
		// that text.
		PatternUtil.replace(dotted, pattern, PatternUtil.quoteReplacement("$1\\", false));
		assertEquals("$1\\", dotted.getName());
	}

	@Test
	void regexCaseAndObjectsWithoutAMatcher() {
		// A regex that does not compile gives null, and a case-sensitive a+ does not find A.
		assertNull(PatternUtil.compile("(", true, true));
		assertFalse(PatternUtil.compile("a+", true, true).matcher("A").find());

		// This class is in no resource, so no matcher is found and it does not match.
		assertFalse(PatternUtil.matches(EcoreModel.newClass("a"), Pattern.compile("a")));
	}
}
