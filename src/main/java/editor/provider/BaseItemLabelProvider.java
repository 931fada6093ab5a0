package editor.provider;

import net.dalvavo.golf.widget.BaseLabelProvider;

/**
 * Base of the label providers that adapt an item to the cell renderers' {@link ItemStyleListener}.
 */
public abstract class BaseItemLabelProvider extends BaseLabelProvider implements ItemStyleListener {
}
