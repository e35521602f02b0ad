/*
 * Stand-in for the Google Play services maps library, which no registry here serves:
 * only the members the app calls. No map is drawn.
 */
package com.google.android.gms.maps.model;

/** Names the drawable resource a marker is drawn with. */
public final class BitmapDescriptor {
	/**
	 * Public only in this stub.
	 */
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
