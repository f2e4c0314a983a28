/*
 * Callback taking a notification type and a data-change action.
 */
package la.swapit.chat;

import la.swapit.App;

public interface DataChangeListener {

    public void onDataChanged(final App.NotificationType type, final App.DataChangeType action);
}
