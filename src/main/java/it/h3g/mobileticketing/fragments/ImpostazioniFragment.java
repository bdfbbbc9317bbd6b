/*
 * Top-level settings menu shown as a fixed six-row RecyclerView, each row an icon and a label. The
 * adapter binds rows by position, and its click listener maps the same positions to destinations.
 * Positions 0, 1, 4 and 5 open fragments through IActivityCommunication.openFragment. Positions 2
 * and 3 open web pages whose asset URLs come from DBHelper info. The view holder passes each tap
 * to the adapter's shared listener with its current adapter position. The order in
 * onBindViewHolder, the order in onItemClick and getItemCount must stay in step, or taps open the
 * wrong screen.
 */
package it.h3g.mobileticketing.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.interfaces.IActivityCommunication;
import it.h3g.mobileticketing.interfaces.IViewHolderClickListener;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.Utils;

/**
 * Settings menu listing the available settings sections
 */
public class ImpostazioniFragment extends Fragment {

    private RecyclerView recyclerView;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ImpostazioniFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impostazioni_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after inflation, so findViewById inside setReferences can find the list.
        setReferences(view);
    }

    @Override
    public void onResume() {
        // This is the top-level screen, so the notifications icon is shown and the back arrow
        // hidden. The sub-screens show the arrow again in their own onResume.
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.VISIBLE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.GONE);

        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(getString(R.string.impostazioni_title));
    }

    public void setReferences(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_impostazioni);
        // The item count never changes, so adapter updates do not change the list's size.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Uses the layout manager's vertical orientation, so a divider is drawn between rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        // The adapter holds no data: rows are hard-coded by position.
        ImpostazioniRecyclerViewAdapter adapter = new ImpostazioniRecyclerViewAdapter();

        recyclerView.setAdapter(adapter);
    }

    /**
     * Adapter whose rows are defined only by position. It has no backing list.
     */
    class ImpostazioniRecyclerViewAdapter extends RecyclerView.Adapter<ImpostazioniViewHolder> {


        /**
         * One listener instance is shared by every view holder this adapter creates.
         */
        IViewHolderClickListener listener = new IViewHolderClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Positions match the row order bound in onBindViewHolder.
                switch (position) {
                    case 0:
                        ((IActivityCommunication) getActivity()).openFragment(ImpostazioniMieTargheFragment.class, null);

                        break;
                    case 1:
                        ((IActivityCommunication) getActivity()).openFragment(ImpostazioniNotificheFragment.class, null);

                        break;
                    case 2:
                        ((IActivityCommunication) getActivity()).launchWebFragment(Utils.buildAssetUrl(getActivity(), DBHelper.getInstance(getActivity()).getInfo().getFaq()), getString(R.string.faq_title));
                        break;
                    case 3:
                        ((IActivityCommunication) getActivity()).launchWebFragment(Utils.buildAssetUrl(getActivity(), DBHelper.getInstance(getActivity()).getInfo().getTec()), getString(R.string.condizioni_uso_title));
                        break;
                    case 4:
                        ((IActivityCommunication) getActivity()).openFragment(ImpostazioniCreditsFragment.class, null);
                        break;
                    case 5:
                        ((IActivityCommunication) getActivity()).openFragment(ImpostazioniAvanzateFragment.class, null);
                        break;
                    // Covers positions past 5 and NO_POSITION (-1), which getAdapterPosition
                    // returns when a row has no current position, so such taps do nothing.
                    default:
                        break;
                }

            }

            @Override
            public void onItemLongClick(int position, View view) {

            }
        };

        public ImpostazioniRecyclerViewAdapter() {
        }

        @Override
        public ImpostazioniViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // inflate the item Layout
            View v = LayoutInflater.from(ImpostazioniFragment.this.getActivity()).inflate(R.layout.impostazioni_list_item_layout, viewGroup, false);
            // Every holder gets the adapter's shared listener.
            return new ImpostazioniViewHolder(v, listener);
        }

        @Override
        public void onBindViewHolder(ImpostazioniViewHolder viewHolder, int position) {
            // Rows in order: my plates, notifications, FAQ, terms of use, credits, advanced. Row 5
            // sets the layout's default icon, so a recycled holder does not keep another row's.
            switch (position) {
                case 0:
                    viewHolder.getIv().setImageResource(R.drawable.ico_mie_targhe);
                    viewHolder.getTv().setText(getResources().getString(R.string.tv_mie_targhe));
                    break;
                case 1:
                    viewHolder.getIv().setImageResource(R.drawable.ico_notifiche);
                    viewHolder.getTv().setText(getResources().getString(R.string.gestione_notifiche_title));
                    break;
                case 2:
                    viewHolder.getIv().setImageResource(R.drawable.ico_faq);
                    viewHolder.getTv().setText(getResources().getString(R.string.faq_title));
                    break;
                case 3:
                    viewHolder.getIv().setImageResource(R.drawable.ico_condizioni_uso);
                    viewHolder.getTv().setText(getResources().getString(R.string.condizioni_uso_title));
                    break;
                case 4:
                    viewHolder.getIv().setImageResource(R.drawable.ico_credits);
                    viewHolder.getTv().setText(getResources().getString(R.string.tv_credits));
                    break;
                case 5:
                    viewHolder.getIv().setImageResource(R.drawable.ico_condizioni_uso);
                    viewHolder.getTv().setText("Avanzate");
                    break;
                default:
                    break;
            }

        }

        @Override
        public int getItemCount() {
            // Must equal the number of cases bound above. Extra rows would keep the layout's
            // default content, and fewer rows would hide entries.
            return 6;
        }

    }

    /**
     * Holds a row's icon and label and turns a tap on the whole row into a position-based
     * callback.
     */
    class ImpostazioniViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tv;
        private ImageView iv;
        private IViewHolderClickListener listener;


        public ImpostazioniViewHolder(final View v, final IViewHolderClickListener listener) {
            super(v);

            // Looks up the views once per holder, so binding does not search the layout again.
            tv = (TextView) v.findViewById(R.id.tv);
            iv = (ImageView) v.findViewById(R.id.iv1);

            this.listener = listener;


            // The whole row is clickable, not just the icon or the label.
            v.setOnClickListener(this);


        }

        public ImageView getIv() {
            return iv;
        }

        public TextView getTv() {
            return tv;
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at the moment of the tap, which can
            // differ from the position it was bound at.
            listener.onItemClick(getAdapterPosition(), view);
        }
    }
}
