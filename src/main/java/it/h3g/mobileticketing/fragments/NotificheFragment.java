/*
 * Lists notifications under a search box and opens a detail screen when a row is tapped. The list
 * holds one built-in notification created by the adapter. Typing in the search box runs the
 * adapter's filter, which narrows the shown list to items whose title or description starts with
 * the query, ignoring case. The view holder forwards row taps to a listener owned by the adapter,
 * which asks the host activity, through IActivityCommunication, to open NotificheDetailFragment.
 */
package it.h3g.mobileticketing.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.interfaces.IActivityCommunication;
import it.h3g.mobileticketing.interfaces.IViewHolderClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe che gestisce la UI nella sezione Notifiche.
 */

public class NotificheFragment extends Fragment {

    /**
     * Set in setReferences and kept for the search listener and for onResume.
     */
    private SearchView searchView;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notifiche_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setReferences(view);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing focus on each resume keeps the search field from holding focus when the user
        // returns to this screen.
        if(searchView != null)
            searchView.clearFocus();

        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(getString(R.string.notifiche_title));

        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }

    public void setReferences(View v){
        searchView  = (SearchView)v.findViewById(R.id.sv);

        // Filtering follows each keystroke; submitting adds nothing on top of it.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets SearchView run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                try {
                    // The adapter is cast to NotificheAdapter; any exception while starting the
                    // filter is dropped, and the change still reports as handled.
                    if (recyclerView.getAdapter() != null) {
                        ((NotificheAdapter) recyclerView.getAdapter()).getFilter().filter(query);
                    }
                } catch (Exception ex){}

                return true;
            }
        });

        int sdk = android.os.Build.VERSION.SDK_INT;
        // search_src_text and search_mag_icon are the ids of SearchView's own inner text field and
        // magnifier icon, looked up here to restyle them; the text gets 16.5sp.
        TextView txtSearch = ((TextView) searchView.findViewById(R.id.search_src_text));
        txtSearch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f);

        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);

        //Edit the padding of the icon
        ViewGroup linearLayoutSearchView = (ViewGroup) searchIcon.getParent();
        // The stock magnifier is swapped for the app's search drawable, and the padding on both
        // the icon and its parent row is cleared.
        searchIcon.setImageResource(R.drawable.cerca);
        searchIcon.setPadding(0,0,0,0);
        linearLayoutSearchView.setPadding(0,0,0,0);
        // sposta l'icona in fondo al contenitore
        linearLayoutSearchView.removeView(searchIcon);
        // addView with no index appends, so the icon ends up after the text field.
        linearLayoutSearchView.addView(searchIcon);

        recyclerView = (RecyclerView)v.findViewById(R.id.rv_notifiche);
        // Fixed size tells RecyclerView that changes to the items do not alter its own size, so it
        // can skip relaying out itself.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // A divider is drawn between rows, following the manager's vertical orientation.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                llm.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);

        // The adapter builds its own data, so no list is passed in.
        RecyclerView.Adapter adapter = new NotificheAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Plain holder for one list row: title, description text and a drawable resource id for its
     * icon.
     */
    class Notifica{
        private String titolo;
        private String descrizione;
        private int imageResourceId;

        public Notifica(String titolo, String descrizione, int imageResourceId) {
            this.titolo = titolo;
            this.descrizione = descrizione;
            this.imageResourceId = imageResourceId;
        }

        public String getTitolo() {
            return titolo;
        }

        public void setTitolo(String titolo) {
            this.titolo = titolo;
        }

        public String getDescrizione() {
            return descrizione;
        }

        public void setDescrizione(String descrizione) {
            this.descrizione = descrizione;
        }

        public int getImageResourceId() {
            return imageResourceId;
        }

        public void setImageResourceId(int imageResourceId) {
            this.imageResourceId = imageResourceId;
        }
    }

    /**
     * Holds a row's icon and two text views, and passes taps on the whole row to the listener
     * supplied by the adapter.
     */
    class NotificheViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ImageView iv;
        private TextView tv_tempo, tv_text;
        private IViewHolderClickListener listener;

        public NotificheViewHolder(View itemView, IViewHolderClickListener listener) {
            super(itemView);

            iv = (ImageView)itemView.findViewById(R.id.iv_icona);
            tv_tempo = (TextView)itemView.findViewById(R.id.tv_tempo);
            tv_text = (TextView)itemView.findViewById(R.id.tv_text);

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        public TextView getTv_tempo() {
            return tv_tempo;
        }

        public TextView getTv_text() {
            return tv_text;
        }

        @Override
        public void onClick(View v) {
            // Passes the current adapter position; the adapter's listener ignores it, so every row
            // opens the same detail screen.
            this.listener.onItemClick(getAdapterPosition(), v);
        }

        public ImageView getIv(){
            return iv;
        }
    }

    /**
     * objects is what the list shows and originalObjects the full set the filter searches;
     * publishing a filter result replaces objects, never originalObjects.
     */
    class NotificheAdapter extends RecyclerView.Adapter<NotificheViewHolder> implements Filterable {

        private IViewHolderClickListener listener;

        private List<Notifica> objects;
        private List<Notifica> originalObjects;

        public NotificheAdapter(){
            // The one notification uses the app name as title, with a fixed text and logo, and the
            // same instance goes into both lists.
            Notifica n = new Notifica(NotificheFragment.this.getString(R.string.app_name), "Con 3Mobility basta un’app per muoversi in città!", R.drawable.logo_goquick);

            objects = new ArrayList<>();
            objects.add(n);

            originalObjects = new ArrayList<>();
            originalObjects.add(n);

            // Any tap opens NotificheDetailFragment with no arguments, so the host activity must
            // implement IActivityCommunication; long presses do nothing.
            listener = new IViewHolderClickListener() {

                @Override
                public void onItemClick(int position, View v) {
                    ((IActivityCommunication)NotificheFragment.this.getActivity()).openFragment(NotificheDetailFragment.class, null);
                }

                @Override
                public void onItemLongClick(int position, View v) {

                }
            };
        }

        @Override
        public NotificheViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(NotificheFragment.this.getActivity()).inflate(R.layout.notifiche_list_item_layout ,parent, false);

            return new NotificheViewHolder(v, listener);
        }

        @Override
        public void onBindViewHolder(NotificheViewHolder holder, int position) {

            // The title goes into the view the holder exposes as tv_tempo, and the description
            // into tv_text.
            holder.getTv_tempo().setText(objects.get(position).getTitolo());

            holder.getTv_text().setText(objects.get(position).getDescrizione());

            holder.getIv().setImageResource(objects.get(position).getImageResourceId());
        }

        @Override
        public int getItemCount() {
            return (objects != null) ? objects.size() : 0;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. As with any Android Filter, performFiltering
            // runs off the main thread and publishResults runs back on it, which is where objects
            // is swapped.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Notifica> filteredResults = null;
                    if (constraint.length() == 0) {
                        // An empty query hands back originalObjects itself, so afterwards objects
                        // and originalObjects are the same list.
                        filteredResults = originalObjects;
                    } else {
                        // Any other query is lowercased and matched by getFilteredResults into a
                        // new list.
                        filteredResults = getFilteredResults(constraint.toString().toLowerCase());
                    }

                    FilterResults results = new FilterResults();
                    results.values = filteredResults;

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    objects = (List<Notifica>) results.values;

                    // The whole list is redrawn, since the result may differ in any row.
                    NotificheAdapter.this.notifyDataSetChanged();
                }

                // Keeps items whose title or description, lowercased, starts with the query;
                // matches in the middle of the text don't count. With the built-in item, "con"
                // matches through the description, while a word found only inside both texts
                // returns an empty list.
                protected List<Notifica> getFilteredResults(String constraint) {
                    List<Notifica> results = new ArrayList<>();
                    for (Notifica item : originalObjects) {
                        if (item.getTitolo().toLowerCase().startsWith(constraint.toLowerCase()) ||
                                item.getDescrizione().toLowerCase().startsWith(constraint.toLowerCase())) {
                            results.add(item);
                        }
                    }
                    return results;
                }
            };
        }

    }
}
