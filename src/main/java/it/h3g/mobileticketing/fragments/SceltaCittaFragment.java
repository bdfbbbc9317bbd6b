/*
 * Shows a searchable, sortable list of cities that offer a service, and on a tap opens either the
 * target screen or a per-city chooser. The target screen class arrives by name in the arguments.
 * setArguments resolves it, and setReferences (called from onViewCreated) and onResume both branch
 * on it to choose the background drawable, the title and the service type string used to load
 * services from ServicesContentManager. The inner adapter keeps a full list and a shown list. The
 * search box narrows the shown list by city prefix, while the action sheet and a saved preference
 * reorder the full list alphabetically or by distance. Content-manager updates and
 * swipe-to-refresh rebuild the list, and the clicked position is kept on the fragment so the list
 * can scroll back to it when the view is rebuilt.
 */
package it.h3g.mobileticketing.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.ixretro.model.welcomeapp.Service;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.contentmanager.observables.IServicesContentManagerObservable;
import it.h3g.mobileticketing.interfaces.IActivityCommunication;
import it.h3g.mobileticketing.interfaces.IRequestPermissionCommunication;
import it.h3g.mobileticketing.interfaces.IViewHolderClickListener;
import it.h3g.mobileticketing.utils.Utils;
import it.h3g.mobileticketing.views.CustomActionSheet;
import it.h3g.mobileticketing.views.CustomActionSheetCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SceltaCittaFragment extends Fragment implements IRequestPermissionCommunication {

    /**
     * Created in onViewCreated and registered in onResume; it reloads the adapter whenever
     * ServicesContentManager reports new content.
     */
    private IServicesContentManagerObservable servicesListener;

    private final static String S_TAG = "SceltaCittaFragment";

    private SearchView searchView;
    private RecyclerView recyclerView;
    /**
     * Row last tapped, or -1 if none. It lives on the fragment rather than the view, so
     * setReferences can read it when the view is built again after returning from the opened
     * screen.
     */
    private int recyclerViewClickedPosition = -1;
    /**
     * Resolved from the "class" argument. Every branch in setReferences and onResume calls
     * getName() on it, so it must be set through setArguments before the view is created.
     */
    private Class<?> fragmentClassToOpen;
    private RelativeLayout rl_scegli_citta;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String title;
    /**
     * Drawable resource id for the header background. It stays 0 when the target class matches
     * none of the four branches.
     */
    private int style;

    public SceltaCittaFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scelta_citta_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        servicesListener = new IServicesContentManagerObservable()
        {
            @Override
            public void onContentChange(String content) {
                // The adapter is set in setReferences, so an update arriving before that is
                // ignored. When the adapter exists, the flag true makes it reload from the content
                // manager and then apply the saved sort code.
                if(recyclerView.getAdapter() != null) {
                    SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.app_name), Context.MODE_PRIVATE);
                    ((CittaRecyclerViewAdapter) recyclerView.getAdapter()).notifyThatDataSetChanged(sharedPref.getInt("order_cities_proximity", -1), true);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };
        // Must run after servicesListener is assigned and only once the view exists, since it
        // looks up every child view and builds the adapter.
        setReferences(view);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if(args != null) {
            String s_class = args.getString("class", null);
            if (s_class != null) {
                try {
                    fragmentClassToOpen = Class.forName(s_class);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.VISIBLE);

        // The listener is registered under the key MenuFragment's simple name, not this class's
        // name.
        ServicesContentManager.addListener(MenuFragment.class.getSimpleName(), servicesListener);
        // Clearing focus keeps the search field from taking the keyboard when the screen comes
        // back.
        if(searchView != null)
            searchView.clearFocus();

        // Repeats the style choice made in setReferences and also sets the action bar title. For
        // example, a ParcheggiFragment target gives the azure drawable and the parking title. If
        // no branch matches, title keeps its earlier value, which is null on first use.
        if(fragmentClassToOpen.getName().equals(TrasportiUrbaniFragment.class.getName())) {
            style = R.drawable.textview_orange_shadow_shape;
            title = getString(R.string.trasporti_urbani_title);
        }
        else if(fragmentClassToOpen.getName().equals(ParcheggiFragment.class.getName())) {
            style = R.drawable.textview_azure_shadow_shape;
            title = getString(R.string.parcheggi_title);
        }
        else if(fragmentClassToOpen.getName().equals(ZtlFragment.class.getName())) {
            style = R.drawable.textview_green_shadow_shape;
            title = getString(R.string.ztl_title);
        }
        else if(fragmentClassToOpen.getName().equals(EntertainmentFragment.class.getName())) {
            style = R.drawable.textview_azure_shadow_shape;
            title = getString(R.string.entertainment_title);
        }
        if(rl_scegli_citta != null)
            rl_scegli_citta.setBackgroundResource(style);
        if(title != null)
            ((TextView)((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title))
                    .setText(title);


    }

    public void setReferences(View v)
    {
        // Same mapping as in onResume. If none matches, style is 0, and setBackgroundResource(0)
        // clears the background.
        rl_scegli_citta = (RelativeLayout) v.findViewById(R.id.rl_scegli_citta);
        if(fragmentClassToOpen.getName().equals(TrasportiUrbaniFragment.class.getName()))
            style = R.drawable.textview_orange_shadow_shape;
        else if(fragmentClassToOpen.getName().equals(ParcheggiFragment.class.getName()))
            style = R.drawable.textview_azure_shadow_shape;
        else if(fragmentClassToOpen.getName().equals(ZtlFragment.class.getName()))
            style = R.drawable.textview_green_shadow_shape;
        else if(fragmentClassToOpen.getName().equals(EntertainmentFragment.class.getName()))
            style = R.drawable.textview_azure_shadow_shape;
        rl_scegli_citta.setBackgroundResource(style);

        searchView = (SearchView) v.findViewById(R.id.sv);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView, since filtering
                // already happens on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Every text change, including clearing the query, refilters the adapter.
                // Exceptions from the cast or the filter are swallowed so typing never crashes the
                // screen.
                try {
                    if (recyclerView.getAdapter() != null)
                        ((CittaRecyclerViewAdapter) recyclerView.getAdapter()).getFilter().filter(newText);
                }
                catch(Exception e) {
                }
                return true;
            }
        });

        v.findViewById(R.id.iv_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomActionSheet menu = new CustomActionSheet(getActivity(), new CustomActionSheetCallback() {
                    @Override
                    public void onFinish(int which) {
                        // 0 sorts alphabetically and 1 sorts by proximity. Any other value from
                        // the action sheet does nothing. The flag false keeps the current lists
                        // instead of reloading them.
                        if(which == 0)
                            ((CittaRecyclerViewAdapter) recyclerView.getAdapter()).notifyThatDataSetChanged(which, false);
                        else if(which == 1)
                            ((CittaRecyclerViewAdapter) recyclerView.getAdapter()).notifyThatDataSetChanged(which, false);
                    }
                });
                menu.setCancelableOnTouchMenuOutside(true);
                menu.showMenu();
            }
        });

        // The search view's internal text and icon ids are looked up only from API 16 (Jelly Bean)
        // up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f);

            // Move the search icon to the end of the search bar
            ImageView magImage = (ImageView) searchView.findViewById(R.id.search_mag_icon);
            ViewGroup linearLayoutSearchView = (ViewGroup)magImage.getParent();
            magImage.setImageResource(R.drawable.cerca);
            magImage.setPadding(0,0,0,0);
            linearLayoutSearchView.setPadding(0,0,0,0);
            // removeView followed by addView appends the icon as the last child of its parent
            // layout. Zeroing the paddings first keeps it flush with the bar.
            linearLayoutSearchView.removeView(magImage);
            linearLayoutSearchView.addView(magImage);
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.rv_list_citta);
        // The list's own size does not depend on its contents, so data changes do not force a full
        // relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.srl_list_citta);
        // Maps the target screen to the service type key. EntertainmentFragment, like any
        // unmatched class, leaves s_type null.
        String s_type = null;
        if(fragmentClassToOpen.getName().equals(TrasportiUrbaniFragment.class.getName()))
            s_type = "ticketing";
        else if(fragmentClassToOpen.getName().equals(ParcheggiFragment.class.getName()))
            s_type = "parking";
        else if(fragmentClassToOpen.getName().equals(ZtlFragment.class.getName()))
            s_type = "ztl";
        else if(fragmentClassToOpen.getName().equals(EntertainmentFragment.class.getName()))
            ;


        List<Service> listServices;
        // With no type, the adapter starts from every service the content manager holds instead of
        // a per-type list.
        if(s_type != null)
            listServices = ServicesContentManager.getServicesForType(getActivity(), s_type);
        else
            listServices = ServicesContentManager.getServices().getServices();

        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                                                                         llm.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);

        // The same s_type is kept by the adapter and later passed to getServiceCountForTypeAndCity
        // and to reloads.
        CittaRecyclerViewAdapter adapter = new CittaRecyclerViewAdapter(getActivity(), listServices, s_type);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(S_TAG, "SwipeRefreshLayout onRefresh ");
                // Recomputes the type key in the same way as above. The list returned by
                // getServicesForType is not used here.
                String s_type = null;
                if(fragmentClassToOpen.getName().equals(TrasportiUrbaniFragment.class.getName()))
                    s_type = "ticketing";
                else if(fragmentClassToOpen.getName().equals(ParcheggiFragment.class.getName()))
                    s_type = "parking";
                else if(fragmentClassToOpen.getName().equals(ZtlFragment.class.getName()))
                    s_type = "ztl";
                else if(fragmentClassToOpen.getName().equals(EntertainmentFragment.class.getName()))
                    ;

                ServicesContentManager.getServicesForType(getActivity(), s_type);

                // The flag false means the adapter only reapplies the saved sort to its current
                // full list, unless that list is null, in which case it reloads first.
                if(recyclerView.getAdapter() != null) {
                    SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getString(R.string.app_name), Context.MODE_PRIVATE);
                    ((CittaRecyclerViewAdapter) recyclerView.getAdapter()).notifyThatDataSetChanged(sharedPref.getInt("order_cities_proximity", -1), false);
                }
                // Stops the spinner right away, whether or not the adapter was refreshed.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        ///// x fare funzionare lo scroll
        try {
            Log.d(S_TAG, "scrollToPosition recyclerViewClickedPosition: " + recyclerViewClickedPosition);
            // Position 0 is already at the top and -1 means no row was tapped, so only positive
            // positions scroll.
            if (recyclerViewClickedPosition > 0)
                recyclerView.scrollToPosition(recyclerViewClickedPosition);
        }
        catch(Exception e)
        {
            Log.d(S_TAG, "scrollToPosition exc: " + e);
        }
    }
    /**
     * Sort code 0 is alphabetical and 1 is distance from the last known network location. Any
     * other code, or a failure to get a location or permission, returns the input list unchanged.
     * Sorting works on a copy, so the caller's list is not reordered.
     */
    private List<Service> sortCities(List<Service> list, int sortType)
    {
        Log.d(S_TAG, "sortCities " + sortType);
        ArrayList<Service> listSorted = new ArrayList<>(list);
        if (sortType == 0)
            return sortPlacesAlphabetically(listSorted);
        else if (sortType == 1) {
            try {
                Log.d(S_TAG, "Ordinamento città per località");
                // getLastKnownLocation throws SecurityException without location permission. The
                // catch below turns that into returning the unsorted list.
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location == null) {
                        // When no cached fix exists, updates are requested and the cache is read
                        // once more. If it is still empty, the user is asked to enable location
                        // and the list is returned as given.
                        Utils.requestLocationUpdates(locationManager);
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if(location == null) {
                            Toast.makeText(getActivity(), "Abilita il GPS per acquisire la posizione", Toast.LENGTH_SHORT).show();
                            return list;
                        }
                    }
                    return sortPlaces(listSorted, location);
                } else
                    Log.d(S_TAG, "Ordinamento città per località - locationManager is null");
            }
            catch(SecurityException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    /**
     * Sorts the given list in place and returns it. Comparing lower-cased names puts "ancona"
     * before "Bari"; a plain compareTo would put "Bari" first, since uppercase letters sort before
     * lowercase ones.
     */
    private List<Service> sortPlacesAlphabetically(final List<Service> list)
    {
        Log.d(S_TAG, "sortPlacesAlphabetically");

        //Sorting
        Collections.sort(list, new Comparator<Service>() {
            @Override
            public int compare(Service service1, Service service2) {
                return service1.getCity().toLowerCase().compareTo(service2.getCity().toLowerCase());
            }
        });

        return list;
    }
    /**
     * Services are ordered by straight-line distance from position, nearest first. For example,
     * with the user 2 km from city A and 15 km from city B, A comes before B. A null location
     * leaves the list as given.
     */
    private List<Service> sortPlaces(List<Service> list, Location position)
    {
        Log.d(S_TAG, "sortPlaces");
        if(position != null) {
            Log.d(S_TAG, "sortPlaces - location " + position.getLatitude() + ", " + position.getLongitude());
            final Location location = position;
            //Sorting
            Collections.sort(list, new Comparator<Service>() {
                @Override
                public int compare(Service lhs, Service rhs) {
                    Location loc1 = new Location(LocationManager.NETWORK_PROVIDER);
                    loc1.setLatitude(lhs.getLat());
                    loc1.setLongitude(lhs.getLon());

                    Location loc2 = new Location(LocationManager.NETWORK_PROVIDER);
                    loc2.setLatitude(rhs.getLat());
                    loc2.setLongitude(rhs.getLon());

                    float distanceInMetersOne = location.distanceTo(loc1);
                    float distanceInMetersTwo = location.distanceTo(loc2);

                    // Comparing boxed floats gives a negative result when lhs is nearer, which
                    // places it first.
                    return Float.valueOf(distanceInMetersOne).compareTo(distanceInMetersTwo);
                }
            });
        }
        else
            Log.d(S_TAG, "sortPlaces - location is null");

        return list;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permission, @NonNull int result, int fragmentState) {
        ;
    }

    /**
     * Keeps two lists. originalObjects is the full, possibly sorted list, and objects is what is
     * shown, which equals originalObjects until a filter replaces it. Positions passed to the
     * click listener index objects.
     */
    class CittaRecyclerViewAdapter extends RecyclerView.Adapter<CittaRecyclerViewAdapter.CittaViewHolder> implements Filterable {
        private List<Service> objects, originalObjects;
        private String type;
        private Context context;
        private IViewHolderClickListener clickListener;

        public CittaRecyclerViewAdapter(final Context context, List<Service> objects, final String type) {
            this.objects = objects;
            this.originalObjects = this.objects;
            this.type = type;
            this.context = context;

            // Reads the saved sort code, where -1 means none is stored. Any other value is passed
            // to sortCities, so a stored 0 or 1 reorders the list before it is first shown.
            SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            int sortType = sharedPref.getInt("order_cities_proximity", -1);
            if( sortType == -1 )
            {
                originalObjects = this.objects;
            }
            else
            {
                this.objects = sortCities(this.objects, sortType);
                originalObjects = this.objects;
            }
            clickListener = new IViewHolderClickListener() {
                @Override
                public void onItemClick(int position, View view) {
                    Log.d(S_TAG, "onItemClick " + position);
                    // Uses the shown list, so a tap on a filtered row maps to the service actually
                    // displayed.
                    List<Service> shown = CittaRecyclerViewAdapter.this.objects;
                    // Counts the services of this type in the tapped city to decide where to go.
                    // With exactly 1, the target screen opens directly. With more than 1, a
                    // chooser opens and also receives the target class name. With 0, nothing
                    // opens.
                    int i_countForTypeAndCity = ServicesContentManager.getServiceCountForTypeAndCity(getActivity(), type, shown.get(position).getCity());

                    Bundle b = new Bundle();
                    if(i_countForTypeAndCity == 1) {
                        b.putString("title", shown.get(position).getCity());
                        b.putString("name", shown.get(position).getName());
                        ((IActivityCommunication) context).openFragment(fragmentClassToOpen, b);
                    }
                    else if(i_countForTypeAndCity > 1)
                    {
                        b.putString("title", shown.get(position).getCity());
                        b.putString("name", shown.get(position).getName());
                        b.putString("class", fragmentClassToOpen.getName());
                        ((IActivityCommunication) context).openFragment(SceltaServizioAfterSceltaCittaFragment.class, b);
                    }

                    ///// x fare funzionare lo scroll
                    recyclerViewClickedPosition = position;

                    // Saves the query before clearing it, so the keyboard is handled only if the
                    // user had typed something.
                    String search_query = null;
                    if(searchView.getQuery() != null)
                    {
                        search_query = searchView.getQuery().toString();
                    }
                    // Clearing the query fires onQueryTextChange with empty text, which restores
                    // the full list behind the opened screen.
                    searchView.setQuery(null, true);

                    if(search_query != null && (!(search_query.isEmpty()))) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        View currentFocus = getActivity().getCurrentFocus();
                        if (currentFocus != null) {
                            // Hides the keyboard using the root window token of the focused view,
                            // then toggles soft input with SHOW_IMPLICIT.
                            imm.hideSoftInputFromInputMethod(currentFocus.getRootView().getWindowToken(), 0);
                        }
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }

                }

                @Override
                public void onItemLongClick(int position, View view) {
                    Log.d(S_TAG, "onItemLongClick " + position);
                }
            };

        }

        @Override
        public CittaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.scegli_citta_list_item_layout, parent, false);
            return new CittaViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CittaViewHolder holder, int position) {
            // Binds from the shown list, so the rows follow the filter.
            holder.getTv().setText(objects.get(position).getCity());
        }

        @Override
        public int getItemCount() {
            // A null list shows as empty.
            return (objects != null) ? objects.size() : 0;
        }

        @Override
        public Filter getFilter() {

            // Android runs performFiltering on a worker thread and publishResults on the UI
            // thread, so only publishResults touches objects and notifies the view.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Service> listTmp;

                    // An empty query gives back the full list itself, not a copy, so the shown
                    // list again equals originalObjects.
                    if (constraint.length() == 0) {
                        listTmp = originalObjects;
                    } else {
                        listTmp = getFilteredResults(constraint.toString().toLowerCase());
                    }

                    FilterResults filterResults = new FilterResults();

                    filterResults.values = listTmp;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults filterResults) {

                    // Replaces the shown list with the filtered one.
                    objects = (List<Service>) filterResults.values;
                    notifyDataSetChanged();
                    // A single match is opened automatically
                    if(objects.size() == 1 && constraint.length() > 0)
                        clickListener.onItemClick(0, null);
                }

                // Keeps services whose city starts with the query, ignoring case. For example,
                // "mi" keeps "Milano" but not "Ancona" or "Rimini", because the match is on the
                // start of the name, not anywhere in it.
                protected List<Service> getFilteredResults(String constraint) {
                    List<Service> listTmp = new ArrayList<>();

                    for (Service service : originalObjects) {
                        if (service.getCity().toLowerCase().startsWith(constraint.toLowerCase())) {
                            listTmp.add(service);
                        }
                    }

                    return listTmp;
                }
            };
        }

        /**
         * sortType is the sort code: 0 alphabetical, 1 proximity, and -1 or any other value leaves
         * the current order. When a sort or a reload runs, the shown list is reset to the full list,
         * which drops any active filter.
         */
        public void notifyThatDataSetChanged(int sortType, boolean b_servicesContentManagerUpdateReceived)
        {
            // A content-manager update, or a full list that was never set, reloads the full list
            // for this adapter's type. For example, flag true with sortType 1 reloads the list and
            // then orders it by distance.
            if(b_servicesContentManagerUpdateReceived || originalObjects == null)
            {
                this.originalObjects = ServicesContentManager.getServicesForType(getActivity(), type);
                objects = originalObjects;
            }

            if(sortType == 0 || sortType == 1)
            {
                // sortCities returns a sorted copy, or the same list when no location is
                // available, and the shown list follows it.
                originalObjects = sortCities(this.originalObjects, sortType);
                objects = originalObjects;
            }
            notifyDataSetChanged();
        }

        /**
         * Forwards row taps and long presses to the adapter's current clickListener, using the
         * adapter position at the time of the event.
         */
        public class CittaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,  View.OnLongClickListener{
            private TextView tv;

            public CittaViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                tv = (TextView) itemView.findViewById(R.id.tv_text);
            }

            public TextView getTv() {
                return tv;
            }

            @Override
            public void onClick(View v) {
                clickListener.onItemClick(getAdapterPosition(), v);
            }

            @Override
            public boolean onLongClick(View v) {
                clickListener.onItemLongClick(getAdapterPosition(), v);
                // Returning false reports the long press as not consumed.
                return false;
            }
        }
        /**
         * Replaces the listener built in the constructor, including the one publishResults uses to
         * open a single match.
         */
        public void setOnItemClickListener(IViewHolderClickListener clickListener) {
            this.clickListener = clickListener;
        }

    }
}
