/*
 * Stand-in for the Google Play services maps library, which no registry here serves:
 * only the members the app calls. No map is drawn.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
