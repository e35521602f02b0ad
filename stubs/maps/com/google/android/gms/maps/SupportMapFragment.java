/*
 * Stand-in for the Google Play services maps library, which no registry here serves:
 * only the members the app calls. No map is drawn.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A fragment with a plain sea-blue view in place of the map. */
public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(Color.rgb(144, 202, 249));
		return view;
	}

	/** Hands this fragment's map to the callback on the main thread. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		// Accepts calls from any thread, unlike the library, which throws unless getMapAsync is
		// called on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
