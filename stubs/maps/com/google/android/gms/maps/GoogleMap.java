/*
 * Stand-in for the Google Play services maps library, which no registry here serves:
 * only the members the app calls. No map is drawn.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps the camera and the markers it is given. */
public class GoogleMap {
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private CameraUpdate camera;

	/** No location layer is drawn. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
	}

	public void clear() {
		markers.clear();
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	/**
	 * Only in this stub: the library's GoogleMap has no getter for its markers.
	 */
	public List<MarkerOptions> getMarkers() {
		return markers;
	}
}
