// Stand-in for the Google Maps SupportMapFragment (play-services-maps is not served): a fragment with an empty
// view that hands out a GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment whose view is a plain empty layout. getMapAsync hands its one GoogleMap to the
 * callback on the main thread.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
