/*
 * Checks how labels, icons, colours and fonts from item providers reach Swing renderers and the
 * library's label providers. ClassProvider acts as a model's EClass provider. It is handed out by
 * an Ecore factory widened to colour, font, styled-label, column and type-label requests, while
 * EPackage keeps Ecore's own provider. Further tests cover colour and font URIs parsed against
 * base values, fallbacks and null results when item values are unusable, composed icons laid out
 * and scaled by the icon registry, and variant URI resolvers that are interned per alias or
 * locale.
 */
package editor.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.provider.EcoreEditPlugin;
import org.eclipse.emf.ecore.provider.EcoreItemProviderAdapterFactory;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.provider.ComposedImage;
import org.eclipse.emf.edit.provider.IItemColorProvider;
import org.eclipse.emf.edit.provider.IItemFontProvider;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemStyledLabelProvider;
import org.eclipse.emf.edit.provider.StyledString;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;
import org.junit.jupiter.api.Test;

/**
 * J5: texts, icons, colours and fonts of elements from their item providers, as renderers draw them.
 */
class LabelsTest {

	/**
	 * Ecore's edit plugin gives these images as URLs. They serve as the parts of the composed
	 * image and icon tests.
	 */
	static final URL CLASS_GIF = (URL) EcoreEditPlugin.INSTANCE.getImage("full/obj16/EClass");
	static final URL ATTRIBUTE_GIF = (URL) EcoreEditPlugin.INSTANCE.getImage("full/obj16/EAttribute");
	/**
	 * Renderers and resolvers derive from this base font. The font URI tests add to or compare
	 * against its 12 points.
	 */
	static final Font BASE = new Font(Font.DIALOG, Font.PLAIN, 12);

	/** A model's EClass item provider: an overlaid icon, and colours and fonts given as URIs. */
	static class ClassProvider extends ExtendedModelElementItemProvider
			implements IItemLabelProvider, IItemColorProvider, IItemFontProvider, IItemStyledLabelProvider {
		/**
		 * This value is left mutable so a test can swap in a non-URI value or an unsupported
		 * colour URI.
		 */
		Object foreground = URI.createURI("color://rgb/255/0/0");

		ClassProvider(AdapterFactory factory) {
			super(factory);
		}

		@Override
		public String getText(Object object) {
			return "Class " + ((EClass) object).getName();
		}

		@Override
		public Object getImage(Object object) {
			// The renderer turns these two parts into a ComposedIcon, which the test expects to be
			// 16 pixels wide.
			return new ComposedImage(List.of(CLASS_GIF, ATTRIBUTE_GIF));
		}

		@Override
		public Object getForeground(Object object) {
			return foreground;
		}

		@Override
		public Object getBackground(Object object) {
			// Grayed out is resolved from the foreground colour, as the background assertion in
			// the renderer test shows.
			return IItemColorProvider.GRAYED_OUT_COLOR;
		}

		@Override
		public Object getFont(Object object) {
			// Bold is applied to the renderer's base font rather than naming a font of its own.
			return IItemFontProvider.BOLD_FONT;
		}

		@Override
		public Object getStyledText(Object object) {
			// Only Person is styled, blue and Serif from offset 6 on, which the document check
			// reads back at offset 7.
			return new StyledString("Class ").append("Person",
					StyledString.Style.newBuilder().setForegroundColor(URI.createURI("color://rgb/0/0/255"))
							.setFont(URI.createURI("font://Serif/14/bold")).toStyle());
		}

		@Override
		protected EStructuralFeature getNameFeature() {
			return EcorePackage.Literals.ENAMED_ELEMENT__NAME;
		}
	}

	/**
	 * The factory reads this field only when an EClass adapter is created, after the constructor
	 * has set it.
	 */
	final ClassProvider classProvider;
	final EcoreItemProviderAdapterFactory factory = new EcoreItemProviderAdapterFactory() {
		{
			// Without these types, the factory's isFactoryForType would refuse colour, font,
			// styled-text, column and type-label requests.
			supportedTypes.addAll(List.of(IItemColorProvider.class, IItemFontProvider.class, IItemStyledLabelProvider.class, ColumnKeys.class, TypeLabelProvider.class));
		}

		@Override
		public Adapter createEClassAdapter() {
			// The same provider instance serves every EClass, so changing its foreground affects
			// all later lookups.
			return classProvider;
		}
	};
	final EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
	final EClass person = EcoreFactory.eINSTANCE.createEClass();
	final TransactionalEditingDomain domain = new TransactionalEditingDomainImpl(factory, new ResourceSetImpl());

	LabelsTest() {
		classProvider = new ClassProvider(factory);
		ePackage.setName("shop");
		person.setName("Person");
		ePackage.getEClassifiers().add(person);
	}

	/**
	 * Each call gives a fresh display provider with the base font and a blue foreground, the
	 * values used when the item gives none.
	 */
	ItemDisplayProvider display() {
		ItemDisplayProvider provider = new ItemDisplayProvider(factory);
		provider.setFont(BASE);
		provider.setForeground(Color.BLUE);
		return provider;
	}

	@Test
	void renderersDrawTextsIconsColoursAndFontsOfTheItemProviders() throws BadLocationException {
		TransactionalLabelProvider labels = new TransactionalLabelProvider(domain, factory);
		labels.setFont(BASE);
		// The base font and blue foreground set here are the values that bold and grayed-out
		// results derive from.
		labels.setForeground(Color.BLUE);
		JLabel cell = (JLabel) new EditingDomainTreeCellRenderer(domain, labels)
				.getTreeCellRendererComponent(new JTree(), person, false, false, true, 0, false);
		assertEquals("Class Person", cell.getText());
		// Red comes from the provider's colour URI, and the font is the base font made bold.
		assertEquals(new Color(255, 0, 0), cell.getForeground());
		assertEquals(BASE.deriveFont(Font.BOLD), cell.getFont());
		Icon icon = cell.getIcon();
		assertInstanceOf(ComposedIcon.class, icon);
		assertEquals(16, icon.getIconWidth());
		// grayed out: the hue and saturation of the foreground at half brightness
		assertEquals(Color.getHSBColor(2 / 3f, 1, .5f), ((DefaultTreeCellRenderer) cell).getBackgroundNonSelectionColor());
		// EPackage has Ecore's own provider: no colours or fonts, so the provider's defaults
		assertEquals("shop", labels.getText(ePackage));
		assertEquals(BASE, labels.getObjectFont(ePackage));

		// NAME format gives the bare name, without the Class prefix that getText adds.
		assertEquals("Person", new ElementLabelProvider(factory, LabelFormat.NAME).getText(person));
		assertEquals("Person", new AdapterLabelProvider(domain, factory, LabelFormat.NAME).getText(person));
		assertEquals("Person", ItemLabels.getNameTextWith(factory, person));
		assertEquals("shop", ItemLabels.getNameTextWith(factory, ePackage));
		// The type text is the name of the object's metaclass.
		assertEquals("EClass", ItemLabels.getTypeTextWith(factory, person));

		JList<Object> list = new JList<>();
		JLabel row = (JLabel) new LabelListCellRenderer(display()).getListCellRendererComponent(list, person, 0, false, false);
		assertEquals("Class Person", row.getText());
		// The list renderer returns the very same icon object as the tree cell.
		assertSame(icon, row.getIcon());

		StyledDocument document = new StyledTextDocumentProvider(factory).getStyledDocument(person);
		assertEquals("Class Person", document.getText(0, document.getLength()));
		// Offset 7 lies inside Person, so it carries the styled colour and family rather than the
		// label provider's defaults.
		assertEquals(Color.BLUE, StyleConstants.getForeground(document.getCharacterElement(7).getAttributes()));
		assertEquals("Serif", StyleConstants.getFontFamily(document.getCharacterElement(7).getAttributes()));
	}

	@Test
	void colourUrisTakeComponentsOrDefaultsAndRejectBadOnes() {
		// Red is the foreground and blue the background that colour URIs can refer to, as the hsb
		// case below shows.
		ColorResolver resolver = new ColorResolver(Color.RED, Color.BLUE);
		// rgba takes four components from 0 to 255, the last being alpha.
		assertEquals(new Color(1, 2, 3, 4), resolver.parse(URI.createURI("color://rgba/1/2/3/4")));
		// hue of the background, saturation of the foreground (empty segment)
		assertEquals(Color.getHSBColor(2 / 3f, 1, .25f), resolver.parse(URI.createURI("color://hsb/background//0.25")));
		// a hue in degrees: 120 is green
		assertEquals(Color.GREEN, resolver.parse(URI.createURI("color://hsb/120/1/1")));
		// The cases rejected are too few components, a component above 255, non-numbers, an
		// unknown colour model and a hue of 400.
		for (String bad : List.of("color://rgb/1/2", "color://rgb/1/2/256", "color://rgb/a/b/c", "color://cmyk/0/0/0/1", "color://hsb/400/0/0")) {
			assertThrows(IllegalArgumentException.class, () -> resolver.parse(URI.createURI(bad)), bad);
		}
		// With no foreground to derive from, the grayed-out colour cannot be resolved.
		assertThrows(IllegalArgumentException.class, () -> new ColorResolver(null, null).parse(IItemColorProvider.GRAYED_OUT_COLOR));
	}

	@Test
	void fontUrisDeriveFromTheBaseFont() {
		FontResolver resolver = new FontResolver(BASE);
		// An empty family with +2 keeps the base font and adds two points, 12 to 14.
		assertEquals(BASE.deriveFont(14f), resolver.parseFont(URI.createURI("font:///+2")));
		// A family alone keeps the base size and a plain style.
		assertEquals(new Font(Font.SERIF, Font.PLAIN, 12), resolver.parseFont(URI.createURI("font://Serif")));
		assertEquals(10.5f, resolver.parseFont(URI.createURI("font://Serif/10.5/italic")).getSize2D());
		// A URI matching the base font gives back the base instance itself.
		assertSame(BASE, resolver.parseFont(URI.createURI("font://Dialog/12/normal")));
		// A URI with another scheme is ignored, and the base font is returned.
		assertSame(BASE, resolver.parseFont(URI.createURI("http://Serif/14")));

		FontResolver noBase = new FontResolver(null);
		// Without a base font, an absolute URI resolves to null, while a relative size or a
		// non-numeric size is an error.
		assertNull(noBase.parseFont(URI.createURI("font://Serif/14")));
		assertThrows(IllegalArgumentException.class, () -> noBase.parseFont(URI.createURI("font:///+1")));
		assertThrows(IllegalArgumentException.class, () -> noBase.parseFont(URI.createURI("font://Serif/big/bold")));
	}

	@Test
	void unusableItemValuesFallBackAndTransactionalProvidersGiveNullOnFailure() {
		classProvider.foreground = "red";
		// A foreground that is not a URI is ignored, and the display's own blue is used instead.
		assertEquals(Color.BLUE, display().getObjectForeground(person));

		classProvider.foreground = URI.createURI("color://cmyk/0/0/0/1");
		// An unknown colour model propagates out of the display provider, while the transactional
		// provider catches it and gives null.
		assertThrows(IllegalArgumentException.class, () -> display().getObjectForeground(person));
		assertNull(new TransactionalLabelProvider(domain, factory).getObjectForeground(person));
		ItemDisplayProvider plain = new ItemDisplayProvider(factory);
		// Both wrappers run the plain display provider inside the domain and take their base font
		// from the supplier.
		for (ItemStyleListener wrapped : List.of(new TransactionalLabelProvider2(domain, plain, () -> BASE),
				new TransactionalColumnLabelProvider(domain, plain, () -> BASE))) {
			assertNull(wrapped.getObjectForeground(person));
			assertEquals(BASE, wrapped.getObjectFont(ePackage));
		}
	}

	@Test
	void composedIconsLayOutTheirPartsAndScale() {
		Icon big = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		Icon small = new ImageIcon(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB));
		// negative offsets shift every part: (-2,3) and (4,0) become (0,3) and (6,0)
		Icon built = ComposedIcon.builder().addIcon(big, -2, 3).addIcon(small, 4, 0).build();
		// The shifted parts span x 0 to 16 and 6 to 14, so the icon is 16 wide, and y 3 to 19 and
		// 0 to 8, so it is 19 tall.
		assertEquals(List.of(16, 19), List.of(built.getIconWidth(), built.getIconHeight()));
		// A single part is returned as it is, and its offset is dropped.
		assertSame(big, ComposedIcon.builder().addIcon(big, 2, 2).build());

		// Scale 2 doubles the 16-pixel images to 32.
		Set<IconRegistry.ImageContext> twice = Set.of(new IconRegistry.ImageScale(2));
		Icon one = IconRegistry.INSTANCE.getIcon(new ComposedImage(List.of(CLASS_GIF)), twice);
		// A single image part becomes a ScaledIcon rather than a composed one.
		assertInstanceOf(ScaledIcon.class, one);
		assertEquals(32, one.getIconWidth());
		Icon two = IconRegistry.INSTANCE.getIcon(new ComposedImage(List.of(CLASS_GIF, ATTRIBUTE_GIF)), twice);
		assertInstanceOf(ComposedIcon.class, two);
		assertEquals(32, two.getIconHeight());
		// parts no loader knows are left out; with none left there is no icon
		assertEquals(16, IconRegistry.INSTANCE.getIcon(new ComposedImage(List.of("none", CLASS_GIF, ATTRIBUTE_GIF))).getIconWidth());
		assertNull(IconRegistry.INSTANCE.getIcon(new ComposedImage(List.of("none"))));
		// EMF's reflective item provider gives its icon as a URI with the class name as fragment
		assertEquals(16, IconRegistry.INSTANCE.getIcon(URI.createURI(CLASS_GIF + "#Book")).getIconWidth());
	}

	@Test
	void variantUrisResolveToTheirInternedResolver() {
		// resolved before AliasKey or LocaleScheme is used otherwise
		URI aliased = VariantUriResolver.toVariantUri("variant://alias/short/name");
		// The handler for an alias URI is the resolver interned under that alias key.
		VariantUriResolver key = VariantUriResolver.resolveHandler(aliased);
		URI localized = URI.createURI("variant://localized/de-DE/name");
		VariantUriResolver german = VariantUriResolver.resolveHandler(localized);
		assertSame(AliasKey.of("short"), key);
		assertEquals(aliased, key.toUri("name"));
		assertEquals("name", key.formatUri(aliased));
		// Equal locales, however they are built, give the same interned resolver.
		assertSame(german, LocaleScheme.of(Locale.GERMANY));
		assertSame(german, LocaleScheme.of(new Locale("de", "DE")));
		assertEquals(localized, german.toUri("name"));
		assertEquals("name", german.formatUri(localized));
		// A URI outside the variant scheme yields null, and formatting one with a resolver throws.
		assertNull(VariantUriResolver.toVariantUri("http://x"));
		assertThrows(IllegalArgumentException.class, () -> key.formatUri(URI.createURI("http://x/y/z")));
	}
}
