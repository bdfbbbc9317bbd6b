/*
 * Shows the user's favourite services as a list read from the local database, and opens the
 * matching detail screen when one is tapped. Each stored favourite holds only ids; binding
 * resolves its service item and that item's service through ServicesContentManager and fills type,
 * city, icon and price from them. onResume sets up the action bar, registers a content listener
 * that reloads favourites from the database, and starts a services download when none are loaded.
 * onStop removes that listener under the same key, so the two calls must stay paired.
 */
package it.h3g.mobileticketing.fragments;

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
import it.ixretro.model.welcomeapp.ServiceItem;
import it.ixretro.model.welcomeapp.Zone;
import it.h3g.mobileticketing.MainActivity;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.contentmanager.observables.IServicesContentManagerObservable;
import it.h3g.mobileticketing.interfaces.IActivityCommunication;
import it.h3g.mobileticketing.interfaces.IViewHolderClickListener;
import it.h3g.mobileticketing.network.api.RestApiManager;
import it.h3g.mobileticketing.utils.Constants;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.Utils;

/**
 * Classe che gestisce la UI nella sezione Preferiti.
 */

public class PreferitiFragment extends Fragment {

    /**
     * Tag for the debug log written when a favourite entry is null.
     */
    private static final String S_TAG = "PreferitiFragment";

    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preferiti_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setReferences(view);
    }

    private void setReferences(View v){
        recyclerView = (RecyclerView)v.findViewById(R.id.rv_preferiti);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                llm.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);

        // The adapter reads all favourites from DBHelper as it is created, so the fragment must
        // already be attached here.
        recyclerView.setAdapter(new PreferitiAdapter());
    }

    @Override
    public void onResume() {
        // Each resume puts the action bar in its top-level state: notifications icon shown, back
        // icon hidden, favourites title.
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.VISIBLE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.GONE);

        TextView tv_title = ((TextView)((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title));
        tv_title.setText(R.string.preferiti_title);

        //listener contenuti
        ServicesContentManager.addListener(PreferitiFragment.class.getSimpleName(), new IServicesContentManagerObservable() {
            // Any change notice, whatever its param, reloads favourites from the database and
            // redraws every row; rows look up their services again on each bind.
            @Override
            public void onContentChange(String param) {
                ((PreferitiAdapter)recyclerView.getAdapter()).notifyThatDataSetChanged();
            }
        });

        //se non ho i servizi li scarico dalla rete
        if(ServicesContentManager.getServices() == null) {
            // This runs only when no services are loaded: the progress bar shows while the request
            // runs, and both callbacks just hide it again; neither touches the list.
            if(getActivity() != null) pbVisibility(View.VISIBLE);

            RestApiManager.getInstance(getActivity()).goquickV2ServicesGet(new RestApiManager.RestApiManagerListener() {
                @Override
                public void onSuccess(Object result, String tag) {
                    // The activity is checked because the response can arrive after the fragment
                    // has been detached.
                    if(getActivity() != null) pbVisibility(View.GONE);
                }

                @Override
                public void onError(int errCode, String tag) {
                    if(getActivity() != null) pbVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Removing the listener by the key used in onResume stops reloads while the screen is not
        // visible; the next onResume adds it again.
        super.onStop();

        //rimuovo il listener
        ServicesContentManager.removeListener(PreferitiFragment.class.getSimpleName());
    }

    /**
     * Holds a row's type, city and cost texts and its icon; a tap on the row reaches the adapter's
     * listener with the row's position.
     */
    class PreferitiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView tv_tipo, tv_citta, tv_costo;
        private ImageView iv_icona;
        private IViewHolderClickListener listener;

        public PreferitiViewHolder(View itemView, IViewHolderClickListener listener) {
            super(itemView);

            tv_tipo = (TextView)itemView.findViewById(R.id.tv_tipo);
            tv_citta = (TextView)itemView.findViewById(R.id.tv_citta);
            tv_costo = (TextView)itemView.findViewById(R.id.tv_costo);
            iv_icona = (ImageView)itemView.findViewById(R.id.iv_icona);

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        private TextView getTvTipo() {
            return tv_tipo;
        }

        private TextView getTvCitta() {
            return tv_citta;
        }

        private TextView getTvCosto() {
            return tv_costo;
        }

        private ImageView getIvIcona() {
            return iv_icona;
        }

        @Override
        public void onClick(View v) {
            // Taps are dropped when no listener was given.
            if(this.listener!= null)
                this.listener.onItemClick(getAdapterPosition(), v);
        }
    }

    /**
     * favouriteServiceItems is indexed by row position, both for binding and for clicks; it is
     * refilled only by notifyThatDataSetChanged.
     */
    class PreferitiAdapter extends RecyclerView.Adapter<PreferitiViewHolder>{

        private IViewHolderClickListener listener;
        /**
         * Read once when the adapter is built, through the outer fragment's activity.
         */
        private DBHelper.Favourite favouriteServiceItems[] = DBHelper.getInstance(getActivity()).getAllFavourites();

        public PreferitiAdapter() {
            listener = new IViewHolderClickListener() {
                @Override
                public void onItemClick(int position, View v) {
                    //apro la vista
                    ServiceItem serviceItem = ServicesContentManager.getServiceItemForId(getActivity(), favouriteServiceItems[position].getServiceItemId());
                    // The tapped favourite is resolved in two steps: first its service item by id,
                    // then the service by the item's service id narrowed to int. If either lookup
                    // fails, service is null.
                    Service service = serviceItem != null ? ServicesContentManager.getServicesForId(getActivity(), serviceItem.getService().intValue()) : null;
                    // A favourite whose item or service is no longer in the catalogue opens nothing.
                    if(service == null)
                        return;

                    // The detail screen receives the service's city as title, its name and id, and
                    // the favourite's item id, zone id and zone text.
                    Bundle b = new Bundle();
                    b.putString("title", service.getCity());
                    b.putLong("serviceId", service.getId());
                    b.putLong("zoneId", favouriteServiceItems[position].getZoneId());
                    b.putString("name", service.getName());
                    b.putLong("serviceItemId", favouriteServiceItems[position].getServiceItemId());
                    // The service type, compared with the SERVICES_TYPE names ignoring case, picks
                    // one of four detail fragments for this bundle; any other type opens nothing.
                    b.putString("zoneText", favouriteServiceItems[position].getZoneText());

                    if(service.getType().equalsIgnoreCase(Constants.SERVICES_TYPE.PARKING.toString()))
                        ((IActivityCommunication)getActivity()).openFragment(PreferitiParcheggiSelectedFragment.class, b);
                    else if(service.getType().equalsIgnoreCase(Constants.SERVICES_TYPE.ZTL.toString()))
                        ((IActivityCommunication)getActivity()).openFragment(PreferitiZtlSelectedFragment.class, b);
                    else if(service.getType().equalsIgnoreCase(Constants.SERVICES_TYPE.TICKETING.toString()))
                        ((IActivityCommunication)getActivity()).openFragment(PreferitiTrasportiUrbaniSelectedFragment.class, b);
                    else if(service.getType().equalsIgnoreCase(Constants.SERVICES_TYPE.RECHARGING.toString()))
                        ((IActivityCommunication)getActivity()).openFragment(PreferitiSostaConRicaricaSelectedFragment.class, b);
                }

                @Override
                public void onItemLongClick(int position, View v) {

                }
            };
        }

        @Override
        public PreferitiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(PreferitiFragment.this.getActivity()).inflate(R.layout.preferiti_list_item_layout, parent, false);

            return new PreferitiViewHolder(v, listener);
        }

        // ricarica i preferiti dal database e aggiorna la lista
        public void notifyThatDataSetChanged(){
            // Reads the favourites again so rows added or removed elsewhere show up.
            DBHelper.Favourite[] serviceItems = DBHelper.getInstance(PreferitiFragment.this.getActivity()).getAllFavourites();

            // A null read keeps the previous array instead of emptying the list; the redraw below
            // happens either way.
            if(serviceItems != null)
                favouriteServiceItems = serviceItems;

            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(PreferitiViewHolder holder, int position) {

            // A null entry in the array leaves the row unbound and is only logged.
            if(favouriteServiceItems[position] != null){
                ServiceItem serviceItem = ServicesContentManager.getServiceItemForId(getActivity(), favouriteServiceItems[position].getServiceItemId());
                // A favourite pointing to a missing item gets no service and no cost.
                Service service = serviceItem != null ? ServicesContentManager.getServicesForId(getActivity(), serviceItem.getService().intValue()) : null;

                //PARKING
                if(service != null) {
                    // Parking, ZTL and ticketing rows are filled the same way, with the item's
                    // description and "city - name", and differ only in their icon. Without a
                    // service, type, icon and city are not set in this pass.
                    if (service.getType().equalsIgnoreCase(Constants.SERVICES_TYPE.PARKING.toString())) {
                        holder.getTvTipo().setText(serviceItem.getDescription());
                        holder.getIvIcona().setImageResource(R.drawable.ico_parcheggio);
                        holder.getTvCitta().setText(service.getCity() + " - " + service.getName());

                        //ZTL
                    } else if (service.getType().equalsIgnoreCase(Constants.SERVICES_TYPE.ZTL.toString())) {
                        holder.getTvTipo().setText(serviceItem.getDescription());
                        holder.getIvIcona().setImageResource(R.drawable.ico_ztl);
                        holder.getTvCitta().setText(service.getCity() + " - " + service.getName());

                        //TICKETING
                    } else if (service.getType().equalsIgnoreCase(Constants.SERVICES_TYPE.TICKETING.toString())) {
                        holder.getTvTipo().setText(serviceItem.getDescription());
                        holder.getIvIcona().setImageResource(R.drawable.ico_bus);
                        holder.getTvCitta().setText(service.getCity() + " - " + service.getName());

                        //RECHARGING
                    } else if (service.getType().equalsIgnoreCase(Constants.SERVICES_TYPE.RECHARGING.toString())) {
                        //itero sulle zone per vedere quella salvata come preferita
                        if(serviceItem.getZone() != null && serviceItem.getZone().getZones() != null){
                            // A recharging row's type text is the name of the zone whose id equals
                            // the favourite's zone id; if none matches, it is not set here.
                            for(int x=0; x<serviceItem.getZone().getZones().size(); x++){
                                if(serviceItem.getZone().getZones().get(x).getId() == favouriteServiceItems[position].getZoneId()){
                                    holder.getTvTipo().setText(serviceItem.getZone().getZones().get(x).getName());
                                    break;
                                }
                            }
                        }

                        holder.getIvIcona().setImageResource(R.drawable.ico_sosta_con_ricarica);
                        // Recharging rows show only the service name, without the city.
                        holder.getTvCitta().setText(service.getName());
                    }
                }

                //mostra il costo se c'è
                if(serviceItem != null && serviceItem.getZone() != null && serviceItem.getZone().getZones() != null && serviceItem.getZone().getZones().size() > 0) {
                    // The starred zone's price, the first zone's when none matches. A price of
                    // exactly 0 shows an empty cost rather than "0".
                    Zone zone = serviceItem.getZone().getZones().get(0);
                    // Example: with zones of ids 5 and 7 and a favourite zone id of 7, the second
                    // zone's price is shown; a favourite zone id of 9 shows the first zone's.
                    for (Zone z : serviceItem.getZone().getZones())
                        if (z.getId() == favouriteServiceItems[position].getZoneId()) { zone = z; break; }
                    // A non-zero price is shown in Italian number format, followed by the item's
                    // currency.
                    if (zone.getPrice() == 0)
                        holder.getTvCosto().setText("");
                    else
                        holder.getTvCosto().setText(Utils.doubleToItalianRappresentation(zone.getPrice()) + " " + serviceItem.getCurrency());
                }
                else
                    holder.getTvCosto().setText("");
            }
            else
                Log.d(S_TAG, "onBindViewHolder favouriteServices.get(" + position + ") is null");

        }

        @Override
        public int getItemCount() {
            // Zero rows while the array is null.
            return (favouriteServiceItems != null ? favouriteServiceItems.length : 0);
        }

    }


    /**
     * Forwards to the host's progress bar; returns early once the fragment has no activity, and
     * otherwise needs the host to be MainActivity.
     */
    private void pbVisibility(int v){
        if(getActivity() == null)
            return;

        ((MainActivity)getActivity()).pbVisibility(v);
    }
}
