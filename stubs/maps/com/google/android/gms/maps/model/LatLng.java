/*
 * Stand-in for the Google Play services maps library, which no registry here serves:
 * only the members the app calls. No map is drawn.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// Neither clamped nor wrapped, unlike the library's LatLng.
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
