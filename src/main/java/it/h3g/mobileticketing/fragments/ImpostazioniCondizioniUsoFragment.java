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
 * Terms of use screen, built like ImpostazioniFaqFragment: a static page under the
 * condizioni_uso_title title. The settings list shows the terms as a web page instead (see
 * ImpostazioniFragment).
 */
public class ImpostazioniCondizioniUsoFragment extends Fragment {

    public ImpostazioniCondizioniUsoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares the FAQ layout rather than having one of its own.
        return inflater.inflate(R.layout.impostazioni_faq_fragment_layout, container, false);
    }

    @Override
    public void onResume() {
        // The title and back arrow live in the activity's custom action bar view, so they are set
        // again every time this screen resumes. The activity must be an AppCompatActivity with
        // that custom view.
        super.onResume();
        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(getString(R.string.condizioni_uso_title));
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }
}
