/*
 * FAQ screen that only inflates its layout. Each time it resumes, it sets the action bar title to
 * "FAQ" and shows the back arrow in the activity's custom action bar view.
 */
package it.h3g.mobileticketing.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.h3g.mobileticketing.R;

/**
 * FAQ screen
 */
public class ImpostazioniFaqFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impostazioni_faq_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setReferences(view);
    }

    @Override
    public void onResume() {
        // Assumes the activity is an AppCompatActivity whose support action bar has a custom view
        // with tv_title and iv_back.
        super.onResume();
        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText("FAQ");
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }

    public void setReferences(View v) {
    }
}
