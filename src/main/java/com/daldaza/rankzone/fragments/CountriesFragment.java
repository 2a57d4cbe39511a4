/*
 * Shows the countries layout as a fragment with no data binding or listeners of its own. onCreate
 * also installs MultiDex on the host activity each time the fragment is created.
 */
package com.daldaza.rankzone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldaza.rankzone.R;

public class CountriesFragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.countries, container, false);

        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.multidex.MultiDex.install(getActivity());}
}
