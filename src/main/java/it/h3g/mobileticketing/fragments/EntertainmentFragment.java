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
 * Entertainment screen of a city, opened from SceltaCittaFragment like TrasportiUrbaniFragment
 * with the city under "title" and the service name under "name". There is nothing to buy here
 * yet: it shows the service name in the module's header, with an empty list and no search.
 */
public class EntertainmentFragment extends Fragment {

    private String title;
    private String service_name;

    public EntertainmentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the urban transport layout; onViewCreated hides its search parts because this
        // screen has no search.
        return inflater.inflate(R.layout.trasporti_urbani_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Both the search view and its divider line are hidden, so no empty gap is left where the
        // search was.
        v.findViewById(R.id.sv).setVisibility(View.GONE);
        v.findViewById(R.id.v_search_line).setVisibility(View.GONE);
        // With no service name, the header keeps the text set in the layout.
        if (service_name != null) {
            ((TextView) v.findViewById(R.id.tv_logo)).setText(service_name);
        }
    }

    @Override
    public void setArguments(Bundle bundle) {
        // The values are read when the arguments are set, before the view exists, so onViewCreated
        // and onResume can use them.
        super.setArguments(bundle);
        if (bundle != null) {
            // Missing keys keep the previous values, as in TrasportiUrbaniFragment.
            String value = bundle.getString("title", null);
            if (value != null) {
                title = value;
            }
            value = bundle.getString("name", null);
            if (value != null) {
                service_name = value;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity must be an AppCompatActivity whose action bar has a custom view holding
        // tv_title and iv_back. Without a title, the entertainment_title string is shown.
        View actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        ((TextView) actionBar.findViewById(R.id.tv_title))
                .setText(title != null ? title : getString(R.string.entertainment_title));
        // That view belongs to the activity, not this fragment, so the back arrow is set again on
        // every resume.
        actionBar.findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }
}
