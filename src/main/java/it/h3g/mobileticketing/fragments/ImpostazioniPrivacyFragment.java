/*
 * Shows the privacy settings screen: it inflates a fixed layout and, on each resume, sets the
 * action bar title to "Privacy" and shows the back icon. setReferences is called from
 * onViewCreated but does nothing.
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

public class ImpostazioniPrivacyFragment extends Fragment {

    public ImpostazioniPrivacyFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impostazioni_privacy_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setReferences(view);
    }

    @Override
    public void onResume() {
        // The title and back icon are set on every resume, so they are restored when the user
        // returns from another screen that changed the shared action bar.
        super.onResume();

        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText("Privacy");

        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }

    public void setReferences(View view) {

    }
}
