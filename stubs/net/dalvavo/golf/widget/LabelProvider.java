// Replacement for this project of the maker's library net.dalvavo.golf.widget: a label provider;
// the project's builders return it where a StyledLabelProvider is due, so it extends that type.
package net.dalvavo.golf.widget;

public interface LabelProvider extends StyledLabelProvider {
}
