/*
 * Runs when the path view calls its end listener. It clears and hides that view, then has the
 * activity draw the map track and the check-in markers from the listener's stored lists.
 */
package com.ixrinia.student.run.app.backup;

import android.view.View;

import com.ixrinia.student.run.app.utils.RecordPathView;

class FitAnimEndListener implements RecordPathView.AnimEndListener {

    final TrackCameraListener listener;

    FitAnimEndListener(TrackCameraListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimEnd() {
        listener.activity.pathView.clear();
        listener.activity.pathView.setVisibility(View.GONE);

        listener.activity.drawTrack(listener.route, listener.okPoints);
    }

}
