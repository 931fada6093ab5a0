/*
 * A path notification that viewers see as a label-only update of its own notifier, with no content
 * refresh, so the merging queue can combine it with other updates for the same element.
 */
package editor.provider;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.edit.provider.IViewerNotification;

public class LabelViewerNotification extends PathNotification implements IViewerNotification {
    public LabelViewerNotification(ContentPath path, Object source, Notification notification) {
        super(path, source, notification);
    }

    @Override
    public Object getElement() {
        return getNotifier();
    }

    @Override
    public boolean isContentRefresh() {
        return false;
    }

    @Override
    public boolean isLabelUpdate() {
        return true;
    }

}
