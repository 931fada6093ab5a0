// Replacement for this project of SwingX AutoComplete (org.jdesktop.swingx.autocomplete): the
// AutoCompleteDocument.isSelecting() that ComboEditor calls is in no published SwingX version; the
// document keeps the flag in a package-private field, read here from the same package.
package org.jdesktop.swingx.autocomplete;

public class AutoCompleteDocuments {
	/**
	 * Whether the document is selecting an item for the typed text.
	 */
	public static boolean isSelecting(AutoCompleteDocument document) {
		return document.selecting;
	}
}
