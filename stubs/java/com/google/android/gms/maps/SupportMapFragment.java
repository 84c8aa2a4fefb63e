// Stand-in for Google Maps' SupportMapFragment: a fragment with a plain view in place of the map
// tiles; getMapAsync hands its GoogleMap over later on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Delivers the map; the first time, the map then reports its initial camera, as a map does once
     * it has loaded.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final boolean created = mMap == null;
        if (created) mMap = new GoogleMap(getActivity().getApplicationContext(), this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
                if (created) mMap.notifyCameraChange();
            }
        });
    }
}
