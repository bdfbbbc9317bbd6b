/*
 * Lists the services that DBHelper returns for the "title" argument and, on a tap, opens the
 * ticketing, parking or ZTL screen for that service. The title must arrive through setArguments
 * before the view exists. This is because onViewCreated calls setReferences, which builds the
 * adapter, and the adapter's constructor runs the query with that title. Rows show a type icon and
 * the service name, or a localized default label when the name is empty. Taps travel from each
 * row's view holder to one listener in the adapter, which passes the city and name to the host
 * activity's openFragment.
 */
package it.h3g.mobileticketing.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixretro.model.welcomeapp.Service;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.interfaces.IActivityCommunication;
import it.h3g.mobileticketing.interfaces.IViewHolderClickListener;
import it.h3g.mobileticketing.utils.DBHelper;

import java.util.List;

/**
 * La visualizzazione dei servizi disponibili
 */
public class SceltaServizioFragment extends Fragment {

    private static final String S_TAG = SceltaServizioFragment.class.getSimpleName();

    /* Riferimenti grafici */
    private RecyclerView recyclerView;

    /* Parametri passati da argument */
    private String title;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.scelta_servizio_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(S_TAG, "onViewCreated");

        // Runs every time the view is created, for example when coming back from the back stack,
        // so the adapter and its query are rebuilt each time.
        setReferences(view);
    }

    /* Il fragment deve sempre avere i suoi parametri passati tramite setArguments() */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // A null Bundle is accepted and leaves title unchanged.
        if(args != null) {
            /* Controllo i parametri e li carico */
            String _title = args.getString("title", null);
            // A missing or null "title" keeps any earlier value; if none was ever set, the adapter
            // passes null to the query.
            if(_title != null) {
                title = _title;
            }
        }
    }

    /* Setto il titolo della AppBar */
    @Override
    public void onResume() {
        super.onResume();

        // The cast chain requires the host to be an AppCompatActivity whose support action bar has
        // a custom view containing tv_title.
        if(title != null) {
            ((TextView)((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(title);
        }

    }

    /* Setto i riferimenti alle View interne al Fragment */
    public void setReferences(View view) {
        int version = android.os.Build.VERSION.SDK_INT;

        /* RecyclerView dei servizi */
        recyclerView = (RecyclerView)view.findViewById(R.id.rv_list_citta);
        // The list is loaded once in the adapter constructor and never changed afterwards, so the
        // RecyclerView's own size does not depend on its content.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The divider uses the layout manager's orientation, so it draws a line between the
        // vertically stacked rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Building the adapter runs the database query directly on the main thread, using the
        // title already set.
        ServizioRecyclerViewAdapter adapter = new ServizioRecyclerViewAdapter();
        recyclerView.setAdapter(adapter);
    }


    /**
     * Adapter per il widget RecyclerView usato per l'elenco di servizi
     */
    class ServizioRecyclerViewAdapter extends RecyclerView.Adapter<ServizioViewHolder> {

        /**
         * Filled once by the constructor; the shown code never replaces or modifies it.
         */
        private List<Service> objects;

        public ServizioRecyclerViewAdapter() {
            objects = DBHelper.getInstance(getActivity()).getAllServicesForCity(title, false);
        }

        /* Implementa l'interfaccia per catturare le callbacks dei click sui singoli elementi della RecyclerView */
        private IViewHolderClickListener clickListener = new IViewHolderClickListener() {

            @Override
            public void onItemClick(int pos, View view) {
                // The next fragment receives the service's city under "title" and its name under
                // "name". For example, a "ztl" row opens ZtlFragment; a type other than the three
                // listed opens nothing.
                Bundle b = new Bundle();
                b.putString("title", objects.get(pos).getCity());
                b.putString("name", objects.get(pos).getName());
                if (objects.get(pos).getType().equals("ticketing")) {
                    ((IActivityCommunication) getActivity()).openFragment(TrasportiUrbaniFragment.class, b);
                } else if (objects.get(pos).getType().equals("parking")) {
                    ((IActivityCommunication) getActivity()).openFragment(ParcheggiFragment.class, b);
                } else if (objects.get(pos).getType().equals("ztl")) {
                    ((IActivityCommunication) getActivity()).openFragment(ZtlFragment.class, b);
                }
            }

            // Long presses have no effect.
            @Override
            public void onItemLongClick(int pos, View view) {
            }
        };


        @Override
        public ServizioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.scegli_servizio_list_item_layout, parent, false);
            // Every holder shares the adapter's single listener, which finds the tapped row from
            // the position the holder passes.
            return new ServizioViewHolder(view, clickListener);
        }

        @Override
        public void onBindViewHolder(ServizioViewHolder holder, int position) {
            // The raw type string is a provisional label; it stays only for types other than the
            // three handled below, which overwrite it.
            holder.getTv().setText(objects.get(position).getType());
            if (objects.get(position).getType().equals("ticketing")) {
                holder.getIv().setImageResource(R.drawable.ico_bus);
                // An empty name falls back to a resource title. For example, type "ticketing" with
                // name "" shows trasporti_urbani_title beside ico_bus, while name "Bus" shows
                // "Bus".
                if(objects.get(position).getName().equalsIgnoreCase("")){
                    holder.getTv().setText(getString(R.string.trasporti_urbani_title));
                }else{
                    holder.getTv().setText(objects.get(position).getName());
                }
            } else if (objects.get(position).getType().equals("parking")) {
                holder.getIv().setImageResource(R.drawable.ico_parcheggio);
                // The same fallback for parking rows uses parcheggi_title.
                if(objects.get(position).getName().equalsIgnoreCase("")){
                    holder.getTv().setText(getString(R.string.parcheggi_title));
                }else{
                    holder.getTv().setText(objects.get(position).getName());
                }
            } else if (objects.get(position).getType().equals("ztl")) {
                holder.getIv().setImageResource(R.drawable.ico_ztl);
                // The same fallback for ZTL rows uses ztl_title.
                if(objects.get(position).getName().equalsIgnoreCase("")){
                    holder.getTv().setText(getString(R.string.ztl_title));
                }else{
                    holder.getTv().setText(objects.get(position).getName());
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return objects != null ? objects.size() : 0;
        }
    }

    /**
     * ViewHolder per il widget RecyclerView usato per l'elenco di servizi
     */
    class ServizioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView tv;
        private ImageView iv;
        private IViewHolderClickListener clickListener;

        /**
         * Both normal and long clicks on the whole row come to this holder, which forwards them
         * with its current adapter position.
         */
        public ServizioViewHolder(View itemView, IViewHolderClickListener listener) {
            super(itemView);
            tv = (TextView)itemView.findViewById(R.id.tv_text);
            iv = (ImageView)itemView.findViewById(R.id.iv_icona);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            clickListener = listener;
        }

        public TextView getTv() {
            return tv;
        }

        public ImageView getIv() {
            return iv;
        }

        /**
         * Replaces the listener given to the constructor; later taps go to the new one.
         */
        public void setOnItemClickListener(IViewHolderClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getAdapterPosition(), v);
            // Returning false leaves the long press unconsumed, so the view may still deliver a
            // normal click afterwards.
            return false;
        }
    }
}
