/*
 * Stand-in for the Maps API's SupportMapFragment (a renderer, not rebuilt): its view is a plain
 * FrameLayout, and getMap() gives the in-memory GoogleMap once that view exists, null before.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    GoogleMap googleMap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    public final GoogleMap getMap() {
        if (getView() == null) {
            return null;
        }
        if (googleMap == null) {
            googleMap = new GoogleMap();
        }
        return googleMap;
    }
}
