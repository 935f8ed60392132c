/*
 * Declares the click callbacks for the app's shared views; each of the seven methods receives the
 * View that was clicked.
 */
package de.ixvara.tinnitracks.listener;

import android.view.View;

public interface CommonActionHandler {
    void onAddClicked(View v);
    void onTariffReminderClicked(View v);
    void onStatisticClicked(View v);
    void onPlayerClicked(View v);
    void onSennheiserClicked(View v);
    void onVideoButtonClicked(View v);
    void dayQuotaViewPlaybackAction(View v);
}
