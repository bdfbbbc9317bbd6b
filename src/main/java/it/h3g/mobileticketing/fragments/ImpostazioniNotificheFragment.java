/*
 * Shows notification settings as a vertical RecyclerView of rows with a title, subtitle and
 * switch, each switch read from and written to DBHelper. Titles and subtitles come from two string
 * arrays, and a row's position is mapped to an array index by pos - pos / 2. The same mapping is
 * used when binding and when a switch changes, so a row reads and writes the same key. Switch
 * changes go from the view holder to the adapter's CheckedChangedListener, which stores the value
 * and, for the first setting, starts PurchaseService. The permission callback only logs what it
 * receives.
 */
package it.h3g.mobileticketing.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import it.h3g.mobileticketing.GoQuickApplication;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.interfaces.IRequestPermissionCommunication;
import it.h3g.mobileticketing.services.PurchaseService;
import it.h3g.mobileticketing.utils.DBHelper;

public class ImpostazioniNotificheFragment extends Fragment implements IRequestPermissionCommunication {

    private static final String S_TAG = "ImpostazioniNotificheFr";

    private static final int FRAGMENT_STATE_REQUEST_PERMISSION_ACCESS_COARSE_LOCATION = 1;

    private RecyclerView rv_notifiche;

    public ImpostazioniNotificheFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impostazioni_notifiche_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setReferences(view);
    }

    public void setReferences(View view) {

        rv_notifiche = (RecyclerView) view.findViewById(R.id.rv_notifiche);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_notifiche.setLayoutManager(linearLayoutManager);
        // A new adapter creates its CheckedChangedListener field, which every view holder it
        // builds receives.
        rv_notifiche.setAdapter(new NotificheRecyclerViewAdapter());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rv_notifiche.getContext(), linearLayoutManager.getOrientation());
        rv_notifiche.addItemDecoration(dividerItemDecoration);

    }

    private class NotificheRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Read in a field initializer through getResources(), so the adapter must be created while
         * the fragment is attached, as it is from onViewCreated.
         */
        private String[] titles = getResources().getStringArray(R.array.notificheImpostazioniTitles);
        private String[] subtitles = getResources().getStringArray(R.array.notificheImpostazioniSubTitles);

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 inflates a setting row with a switch; any other type inflates a spacer
            // layout that is never bound.
            if (viewType == 0) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.impostazioni_notifiche_list_item_layout, parent, false);
                return new NotificheViewHolder(view, listener);
            } else {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.impostazioni_notifiche_list_item_space_layout, parent, false);
                return new NotificheSpaceViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (getItemViewType(position) == 0) {

                int pos = position;
                // Maps a list position to an array index: positions 0, 2 and 4 give 0, 1 and 2,
                // which matches setting rows alternating with spacers.
                pos = pos - pos / 2;

                ((NotificheViewHolder) holder).getTv_title().setText(titles[pos]);
                ((NotificheViewHolder) holder).getTv_subtitle().setText(subtitles[pos]);

                ((NotificheViewHolder) holder).getSw().setChecked(DBHelper.getInstance(getActivity()).getNotificheImpostazioni(pos == 0 ? "scadenza" : null));
            }
        }

        @Override
        public int getItemCount() {
            // With one row of type 0, only the first setting (array index 0, key "scadenza") is
            // listed.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        private class NotificheViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

            private Switch sw;
            private TextView tv_title;
            private TextView tv_subtitle;

            public TextView getTv_title() {
                return tv_title;
            }

            public TextView getTv_subtitle() {
                return tv_subtitle;
            }

            public Switch getSw() {
                return sw;
            }

            /**
             * The listener is the adapter's CheckedChangedListener field, so switch changes are
             * handled by the adapter and not by this holder.
             */
            public NotificheViewHolder(View itemView, final CheckedChangedListener listener) {
                super(itemView);

                sw = (Switch) itemView.findViewById(R.id.sw);
                // the second listener replaces the first one
                sw.setOnCheckedChangeListener(this);
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // getAdapterPosition gives the holder's current position, which the
                        // listener maps to an array index the same way onBindViewHolder does.
                        listener.onItemCheckedChange(getAdapterPosition(), isChecked);
                    }
                });

                tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                tv_subtitle = (TextView) itemView.findViewById(R.id.tv_subtitle);
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        }

        private class NotificheSpaceViewHolder extends RecyclerView.ViewHolder {

            public NotificheSpaceViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Uses the same pos - pos / 2 mapping as onBindViewHolder, so a switch writes the key its
         * row was bound from.
         */
        private CheckedChangedListener listener = new CheckedChangedListener() {
            @Override
            public void onItemCheckedChange(int position, boolean checked) {
                int pos = position;
                pos = (pos - pos / 2);
                String s_pos = null;
                if (pos == 0) s_pos = "scadenza";
                // Stores the value under "scadenza" for index 0 and under a null key for any other
                // index.
                DBHelper.getInstance(getActivity()).setNotificheImpostazioni(s_pos, checked);

                // The value is stored before PurchaseService is started, and the service is
                // started whether the switch is turned on or off.
                if (pos == 0) { /** switch scadenza */
                    if (checked) {
                        GoQuickApplication.startService(PurchaseService.class);
                    } else {
                        GoQuickApplication.startService(PurchaseService.class);
                    }
                }
            }
        };

    }

    /**
     * Passes a switch change, with the holder's adapter position, from the view holder up to the
     * adapter.
     */
    private interface CheckedChangedListener {
        void onItemCheckedChange(int position, boolean checked);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(getString(R.string.gestione_notifiche_title));

        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }

    // IRequestPermissionCommunication
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permission, @NonNull  int result, int fragmentState) {
        // Only logs the request code, permission, result and fragment state; no setting is changed
        // here.
        Log.d(S_TAG, "ImpostazioniNotificheFragment onRequestPermissionsResult " + permission + ", " + result + ", " + fragmentState);
    }
}
