/*
 * On the first finished camera move, it projects the activity's track points to screen pixels,
 * builds a one-colour path from each consecutive pair and hands it to the activity's path view. It
 * also gives the path view a FitAnimEndListener, which draws the map track. Later camera moves do
 * nothing.
 */
package com.ixrinia.student.run.app.backup;

import android.graphics.Point;
import androidx.core.content.ContextCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.utils.ColoredPath;

import java.util.List;

class TrackCameraListener implements AMap.OnCameraChangeListener {

	/**
	 * Set on the first finished camera move, so the projection and path setup run only once.
	 */
	private boolean fitted = false;
	final RunDetailTrackActivity activity;
	/**
	 * The raw track maps and check-in maps, kept only to pass to drawTrack through
	 * FitAnimEndListener.
	 */
	final List route;
	final List okPoints;

	TrackCameraListener(RunDetailTrackActivity activity, List route, List okPoints) {
		this.activity = activity;
		this.route = route;
		this.okPoints = okPoints;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {

	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {

		if (fitted) { // 只绘制一次
			return;
		}

		fitted = true;


		ColoredPath coloredPath = new ColoredPath();

		// Starts at 1 so that each step joins point i-1 to point i; a single-point track adds no
		// segment.
		for (int i = 1; i < activity.points.size(); i++) {
			LatLng last = activity.points.get(i - 1);
			LatLng now = activity.points.get(i);

			Point startPoint = activity.aMap.getProjection().toScreenLocation(last);
			Point endPoint = activity.aMap.getProjection().toScreenLocation(now);

			int themeColor = ContextCompat.getColor(activity.mContext, R.color.themeColor);
			coloredPath.addSegment(startPoint, endPoint, themeColor, themeColor);
		}


		activity.pathView.setPath(coloredPath);
		activity.pathView.setOnAnimEnd(new FitAnimEndListener(TrackCameraListener.this));
	}

}
