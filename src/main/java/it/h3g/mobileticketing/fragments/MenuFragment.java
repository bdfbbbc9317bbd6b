/*
 * Builds the main menu screen. A home layout made from HomeContentManager data goes into a frame,
 * and its search view drives a list of distinct city services. That list can be filtered by name
 * prefix and sorted alphabetically or by distance. onResume registers content observers and fires
 * REST requests for any missing home or services data; each finished task counts down a shared
 * counter, and the progress indicator hides at zero. Focusing the search field shows the list, and
 * picking a city opens SceltaServizioFragment with that city's name. The back key first clears
 * focus, then hides the list, and only then asks to exit.
 */
package it.h3g.mobileticketing.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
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
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.ixretro.model.welcomeapp.Service;
import it.h3g.mobileticketing.CreateMenuUILayout;
import it.h3g.mobileticketing.GoQuickApplication;
import it.h3g.mobileticketing.MainActivity;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.HomeContentManager;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.contentmanager.observables.IHomeContentManagerObservable;
import it.h3g.mobileticketing.contentmanager.observables.IServicesContentManagerObservable;
import it.h3g.mobileticketing.interfaces.IActivityCommunication;
import it.h3g.mobileticketing.interfaces.IHomeListener;
import it.h3g.mobileticketing.interfaces.IViewHolderClickListener;
import it.h3g.mobileticketing.network.api.RestApiManager;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.Utils;
import it.h3g.mobileticketing.views.CustomActionSheet;
import it.h3g.mobileticketing.views.CustomActionSheetCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the activity's back handler so doBack can take the back key while the menu is shown. The
 * handler is set in onViewCreated and onResume and cleared in onStop.
 */
public class MenuFragment extends Fragment implements MainActivity.OnBackPressedListener {

    private static final String S_TAG = "MenuFragment";

    /**
     * flContainer holds the one home layout view. The result frame is looked up inside that
     * layout, so it stays null until addViewToFrameLayout has run once.
     */
    private FrameLayout flContainer, flContainerOfSearchViewResults;
    /**
     * Both are reassigned from each newly added home layout. rvOfSearchViewResults is first looked
     * up in the fragment's own layout in onViewCreated.
     */
    private RecyclerView rvOfSearchViewResults, rv_header;
    /**
     * Distinct city services from ServicesContentManager. It is filled when the services request
     * completes or when the list is first shown, and it seeds the adapter and backs suggestion
     * clicks.
     */
    private List<Service> suggestionsArray;
    /**
     * Created once in onViewCreated. It is registered under this class's simple name in onResume
     * and removed by that same key in onStop.
     */
    private IHomeContentManagerObservable listener;
    private IServicesContentManagerObservable serviceListener;
    private SearchView searchView;
    /**
     * Countdown of the two start-up tasks, one for home data and one for services. Each path in
     * onResume decrements it exactly once, and the decrement that reaches zero hides the progress
     * indicator. It is reset to 2 on every resume.
     */
    private volatile int requests = 2;
    /**
     * Adapter position of the last city tapped. When it is zero or more, addViewToFrameLayout
     * reopens the city list and scrolls back to it; -1 means there is nothing to restore.
     */
    private int rvOfSearchViewPositionClicked = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the container is inflated here. The menu content is added into fl_container later
        // by addViewToFrameLayout.
        return inflater.inflate(R.layout.menu_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(S_TAG, "onViewCreated");

        ((MainActivity) getActivity()).setOnBackPressedListener(this);

        flContainer = (FrameLayout) view.findViewById(R.id.fl_container);
        // This lookup is in the fragment's own layout. addViewToFrameLayout replaces it with the
        // list found inside the home layout.
        rvOfSearchViewResults = (RecyclerView) view.findViewById(R.id.rv_list_citta);

        // When home content changes, the layout is rebuilt from the current home object and
        // swapped into the frame.
        listener = new IHomeContentManagerObservable() {
            @Override
            public void onContentChange() {
                CreateMenuUILayout.getViewFromHomeObject(getActivity(), new IHomeListener() {
                    @Override
                    public void onResult(View v) {
                        addViewToFrameLayout(v);
                    }
                });
            }
        };

        // When services change, the adapter reloads the city list from ServicesContentManager and
        // reapplies the saved sort preference. A preference of -1 (none saved) reloads without
        // sorting.
        serviceListener = new IServicesContentManagerObservable() {
            @Override
            public void onContentChange(String message) {
                Log.d(S_TAG, "serviceListener onContentChange");
                if (rvOfSearchViewResults != null) {
                    int sortType = getActivity().getSharedPreferences(getActivity().getString(R.string.app_name), Context.MODE_PRIVATE).getInt("order_cities_proximity", -1);
                    // No adapter exists until the list is first shown, so changes before that are
                    // picked up when the adapter is built.
                    if (rvOfSearchViewResults.getAdapter() != null) {
                        ((CittaRecyclerViewAdapter) rvOfSearchViewResults.getAdapter()).notifyThatDataSetChanged(sortType,true);
                    }
                }
            }
        };

        // Called on each view creation, but showSMSPermission returns early unless the application
        // flag allows it and neither stored SMS preference is true.
        showSMSPermission("3Mobility", "Consenti a 3Mobility di inviare e ricevere SMS per l'acquisto di biglietti e averne uno storico nella sezione 'I Miei Acquisti'?", "Non mostrarmelo più");
    }

    /**
     * Shows or hides the city result frame and sets the header list to the opposite state;
     * INVISIBLE keeps the header's space. Showing also sets up the list and builds the adapter
     * once. A home layout must already have been added, since flContainerOfSearchViewResults is
     * used without a null check.
     */
    private void inflateSearchFragment(boolean shouldInflate) {
        Log.d(S_TAG, "inflateSearchFragment");
        flContainerOfSearchViewResults.setVisibility(shouldInflate ? View.VISIBLE : View.GONE);

        if (rv_header != null)
            rv_header.setVisibility(shouldInflate ? View.INVISIBLE : View.VISIBLE);

        if (shouldInflate) {
            // This layout setup runs on every show, not only the first.
            rvOfSearchViewResults.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            rvOfSearchViewResults.setLayoutManager(llm);
            DividerItemDecoration itemDecoration = new DividerItemDecoration(rvOfSearchViewResults.getContext(), llm.getOrientation());
            rvOfSearchViewResults.addItemDecoration(itemDecoration);

            // Loaded here only if neither the services callback in onResume nor an earlier show
            // has filled it.
            if (suggestionsArray == null) {
                Log.d(S_TAG, "inflateSearchFragment suggestionsArray is null");
                suggestionsArray = ServicesContentManager.getAllDistinctCityServices(getActivity());
            }

            // The adapter is built once per list view. Later data changes go through
            // notifyThatDataSetChanged instead.
            if (rvOfSearchViewResults.getAdapter() == null) {
                final CittaRecyclerViewAdapter cittaRecyclerViewAdapter = new CittaRecyclerViewAdapter(suggestionsArray);
                rvOfSearchViewResults.setAdapter(cittaRecyclerViewAdapter);
            }

            // The filter icon opens an action sheet. Choice 0 sorts alphabetically and choice 1
            // sorts by distance, both without reloading data (forceReload false); any other choice
            // does nothing.
            flContainerOfSearchViewResults.findViewById(R.id.iv_filter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomActionSheet actionSheet = new CustomActionSheet(getActivity(), new CustomActionSheetCallback() {
                        @Override
                        public void onFinish(int which) {
                            if (which == 0) { // Ordine alfabetico (SortType=0)
                                if (rvOfSearchViewResults.getAdapter() != null) {
                                    ((CittaRecyclerViewAdapter) rvOfSearchViewResults.getAdapter()).notifyThatDataSetChanged(which, false);
                                }
                            } else if (which == 1) { // per localita' (SortType=1)
                                if (rvOfSearchViewResults.getAdapter() != null) {
                                    ((CittaRecyclerViewAdapter) rvOfSearchViewResults.getAdapter()).notifyThatDataSetChanged(which, false);
                                }
                            }
                        }
                    });
                    actionSheet.setCancelableOnTouchMenuOutside(true);
                    actionSheet.showMenu();
                }
            });
        }


    }

    @Override
    public void onResume() {
        // Sets up the action bar for the menu, registers the observers and starts the two start-up
        // tasks tracked by requests.
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.VISIBLE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.GONE);

        Log.d(S_TAG, "onResume");

        //fisso il titolo
        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(getString(R.string.app_name));

        // Clearing focus fires the search field's focus listener with false, which hides the city
        // list when the screen comes back.
        if (searchView != null)
            searchView.clearFocus();

        // Both observers are keyed by the class's simple name, and onStop removes them with the
        // same key.
        HomeContentManager.addListener(MenuFragment.class.getSimpleName(), listener);
        ServicesContentManager.addListener(MenuFragment.class.getSimpleName(), serviceListener);
        ((MainActivity) getActivity()).setOnBackPressedListener(this);

        // Reset before either task completes so the two decrements below end at exactly zero. For
        // example, with home cached and services missing, the home branch takes it to 1 at once
        // and the services callback later takes it to 0, hiding the progress indicator.
        requests = 2;

        //porta il progress dialog in avanti
        if (HomeContentManager.getHome() == null || ServicesContentManager.getServices() == null) {
            // The progress indicator is shown only when at least one request will be made.
            pbVisibility(View.VISIBLE);
        }

        if (HomeContentManager.getHome() == null) {

            // Requests home data with a fixed date string. On success nothing is added here; a
            // view arrives only through the home observer registered above, if HomeContentManager
            // notifies it.
            RestApiManager.getInstance(getActivity()).goquickV1HomeLastdateGet("200101010000", new RestApiManager.RestApiManagerListener() {
                @Override
                public void onSuccess(Object responseData, String tag) {
                    if (--requests == 0) {

                        pbVisibility(View.GONE);

                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                    //prendo la schermata dal salvataggio e finisco la chiamata
                    try {
                        // When the home request fails, the layout saved earlier is rebuilt
                        // instead. If that also throws, the error message is shown in an alert.
                        View v = CreateMenuUILayout.setSourceFromSaved();
                        addViewToFrameLayout(v);
                    } catch (Exception e) {
                        //mostro l'alert con l'errore http
                        Utils.showAlert(getActivity(), null, errorMessage);
                    }

                    // Decrements after the fallback attempt, whether the saved layout was restored
                    // or the alert was shown.
                    if (--requests == 0) {

                        pbVisibility(View.GONE);

                    }
                }
            });
        } else {
            // Home data is already cached. The layout is built only when the frame is empty, such
            // as on the first resume after the view is created; otherwise the existing view is
            // kept.
            if (flContainer.getChildCount() == 0) {
                CreateMenuUILayout.getViewFromHomeObject(getActivity(), new IHomeListener() {
                    @Override
                    public void onResult(View v) {
                        addViewToFrameLayout(v);
                    }
                });

                // Decrements right after asking for the build, not when onResult fires.
                if (--requests == 0) {

                    pbVisibility(View.GONE);

                }
            } else {

                if (--requests == 0) {

                    pbVisibility(View.GONE);

                }
            }
        }


        if (ServicesContentManager.getServices() == null) {

            // Requests services. Both outcomes reload suggestionsArray from
            // ServicesContentManager, so after an error it holds whatever the manager already has.
            RestApiManager.getInstance(getActivity()).goquickV2ServicesGet(new RestApiManager.RestApiManagerListener() {
                @Override
                public void onSuccess(Object responseData, String tag) {
                    suggestionsArray = ServicesContentManager.getAllDistinctCityServices(getActivity());


                    if (--requests == 0) {

                        pbVisibility(View.GONE);

                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    suggestionsArray = ServicesContentManager.getAllDistinctCityServices(getActivity());

                    if (--requests == 0) {
                        pbVisibility(View.GONE);
                    }
                }
            });
        } else {

            // Services are cached, so this task counts as done at once.
            if (--requests == 0) {

                pbVisibility(View.GONE);

            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(S_TAG, "onPause");
    }

    @Override
    public void onStop() {
        // Observers and the back handler are dropped here rather than in onPause, so content
        // updates still reach the fragment while it is paused but visible.
        super.onStop();
        Log.d(S_TAG, "onStop");

        //rimuove gli observer
        HomeContentManager.removeListener(MenuFragment.class.getSimpleName());
        ServicesContentManager.removeListener(MenuFragment.class.getSimpleName());

        ((MainActivity) getActivity()).setOnBackPressedListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Forgets the tapped position when the fragment is destroyed.
        rvOfSearchViewPositionClicked = -1;
    }

    /**
     * Replaces the frame content with the given home layout and rebinds the search fields from it.
     * A null view only shows a download error toast and leaves the frame unchanged. The view
     * lookups run on the calling thread, while adding the view to the frame is posted to the UI
     * thread.
     */
    private void addViewToFrameLayout(final View v) {

        if (v == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), "Errore nel download dei dati", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Old views are removed now, but the new view is added only later, inside the UI runnable.
        flContainer.removeAllViewsInLayout();
        searchView = (SearchView) v.findViewById(R.id.sv);
        rv_header = (RecyclerView) v.findViewById(R.id.rv_header);
        flContainerOfSearchViewResults = (FrameLayout) v.findViewById(R.id.fl_container_for_search_view);
        // From here on these fields point into the new layout, so the list and adapter from any
        // earlier layout are no longer used.
        rvOfSearchViewResults = (RecyclerView) v.findViewById(R.id.rv_list_citta);

        // A layout without a SearchView leaves searchView null and gets no search listeners.
        if (searchView != null)
            setSearchView(); //metodo per settare l'ui della searchview

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                flContainer.addView(v);
                // If a city had been picked before leaving this screen, the result list is
                // reopened and scrolled back to that row.
                if (rvOfSearchViewPositionClicked >= 0) {
                    inflateSearchFragment(true);
                    rvOfSearchViewResults.scrollToPosition(rvOfSearchViewPositionClicked);
                }
            }
        });


    }

    /**
     * Wires the search field so that focus toggles the city list, typing filters the adapter and
     * the magnifier icon focuses the field. The remaining steps restyle padding, margins, text
     * size, background and the icon.
     */
    private void setSearchView() {
        final AutoCompleteTextView queryTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);

        // Gaining focus shows the list and losing it hides the list. doBack, onResume and item
        // clicks rely on clearFocus to hide it.
        queryTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(S_TAG, "searchView onFocusChange " + hasFocus);
                inflateSearchFragment(hasFocus);
            }
        });

        final ImageView searchViewIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);

        searchViewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(S_TAG, "searchViewIcon onClick");
                queryTextView.requestFocus();
            }
        });

        TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f);

        searchView.setPadding(0, 0, 0, 0);
        searchView.setBackgroundColor(Color.parseColor("#A6FFFFFF"));
        queryTextView.setPadding(0, 0, 0, 0);
        searchText.setPadding(1, 0, 1, 0);

        LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        searchEditFrame.setPadding(0, 0, 0, 0);
        ((LinearLayout.LayoutParams) searchEditFrame.getLayoutParams()).topMargin = 0;
        ((LinearLayout.LayoutParams) searchEditFrame.getLayoutParams()).bottomMargin = 0;

        searchEditFrame.setBottom(0);
        searchEditFrame.setTop(0);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(S_TAG, "searchView onQueryTextSubmit " + query);
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(S_TAG, "searchView onQueryTextChange " + newText);

                // Each text change is forwarded to the adapter's filter. Any exception, for
                // example when the list view is null, is swallowed so typing never crashes.
                try {
                    if (rvOfSearchViewResults.getAdapter() != null)
                        ((CittaRecyclerViewAdapter) rvOfSearchViewResults.getAdapter()).getFilter().filter(newText);
                } catch (Exception e) {
                }

                // Returning true marks the change as handled by this listener.
                return true;
            }

        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The suggestion position is used as an index into suggestionsArray, and setQuery
                // with submit set to true puts that city's name in the field.
                if (suggestionsArray != null) {
                    searchView.setQuery(suggestionsArray.get(position).getCity(), true);
                }
                return false;
            }
        });

        final int sdk = android.os.Build.VERSION.SDK_INT;

        ViewGroup parent = (ViewGroup) searchViewIcon.getParent(); // search edit frame


        searchViewIcon.setImageResource(R.drawable.cerca);
        searchViewIcon.setPadding(0, 0, 0, 0);
        parent.setPadding(0, 0, 0, 0);

        // Removing and re-adding the icon moves it to the last position in its parent, after the
        // text field.
        parent.removeView(searchViewIcon);
        parent.addView(searchViewIcon);

    }

    /**
     * Type 0 (alphabetical) or 1 (distance) sorts a copy, so the list passed in stays unchanged.
     * Any other type, a null location manager or a SecurityException returns the input list
     * itself, and null input returns null.
     */
    private List<Service> sortCities(List<Service> allCityList, int sortType) {
        Log.d(S_TAG, "sortCities " + sortType);

        if (allCityList == null) return null;

        //utilizzo un nuovo array per poter distinguere quello di default dalla lista ordinata
        List<Service> newAllCityList = new ArrayList<>(allCityList);

        if (sortType == 0) return sortPlacesAlphabetically(newAllCityList);
        else if (sortType == 1) {
            try {
                Log.d(S_TAG, "Ordinamento città per località");
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                if (locationManager != null) {

                    // Only the network provider is read. If it has no fix, updates are requested
                    // and the provider is read once more straight away.
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    if (location == null) {
                        Utils.requestLocationUpdates(locationManager);

                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (location == null) { // Attiva GPS
                            // With no fix while the list is visible, a toast asks the user to
                            // enable GPS and the unsorted input is returned. If the list is
                            // hidden, sortPlaces gets a null location and the copy keeps its
                            // order.
                            if (rvOfSearchViewResults.getVisibility() == View.VISIBLE) {
                                Toast.makeText(getActivity(), "Abilita il GPS per acquisire la posizione", Toast.LENGTH_SHORT).show();
                                return allCityList;
                            }
                        }
                    }

                    return sortPlaces(newAllCityList, location);

                } else {
                    Log.d(S_TAG, "Ordinamento città per località - locationManager is null");
                }
            } catch (SecurityException e) {
                // A missing location permission lands here and falls through to return the
                // unsorted input.
                e.printStackTrace();
            }
        }

        return allCityList;
    }

    /**
     * Sorts the given list in place by lowercased city name, so case does not matter: "bari" comes
     * before "Milano".
     */
    private List<Service> sortPlacesAlphabetically(List<Service> allCityList) {
        Log.d(S_TAG, "sortPlacesAlphabetically");

        Collections.sort(allCityList, new Comparator<Service>() {
            @Override
            public int compare(Service lhs, Service rhs) {
                return lhs.getCity().toLowerCase().compareTo(rhs.getCity().toLowerCase());
            }
        });

        return allCityList;
    }

    /**
     * Sorts the list in place by straight-line distance in metres from position to each service's
     * coordinates, nearest first. A null position leaves the order unchanged.
     */
    private List<Service> sortPlaces(List<Service> allCityList, Location position) {
        Log.d(S_TAG, "sortPlaces");

        if (position != null) {
            Log.d(S_TAG, "sortPlaces - location " + position.getLatitude() + ", " + position.getLongitude());

            final Location location = position;
            Collections.sort(allCityList, new Comparator<Service>() {
                @Override
                public int compare(Service lhs, Service rhs) {
                    // Two Location objects are built for every comparison only so distanceTo can
                    // be used. The provider name given to them has no effect on the distance.
                    Location loc1 = new Location(LocationManager.NETWORK_PROVIDER);

                    loc1.setLatitude(lhs.getLat());
                    loc1.setLongitude(lhs.getLon());

                    Location loc2 = new Location(LocationManager.NETWORK_PROVIDER);
                    loc2.setLatitude(rhs.getLat());
                    loc2.setLongitude(rhs.getLon());

                    Float distanceInMeters1 = location.distanceTo(loc1);
                    Float distanceInMeters2 = location.distanceTo(loc2);

                    // Comparing the boxed Float values gives ascending order, so the nearest city
                    // comes first.
                    return distanceInMeters1.compareTo(distanceInMeters2);
                }
            });

        } else {
            Log.d(S_TAG, "sortPlaces - location is null");
        }

        return allCityList;
    }

    @Override
    public void doBack() {

        //se la searchview è editabile o la lista delle città è visibile annullo uno dei 2 con il pulsante indietro
        if (searchView != null && searchView.hasFocus()) {
            // Clearing focus also hides the list through the focus listener, so one back press
            // undoes both.
            searchView.clearFocus();
        } else if (flContainerOfSearchViewResults != null && flContainerOfSearchViewResults.getVisibility() == View.VISIBLE) {
            inflateSearchFragment(false);
        } else {
            //esegue l'exit dall'app
            Utils.showExitAlert(getActivity());
        }
    }

    @Override
    public void setSearchViewPosition(int position) {
        this.rvOfSearchViewPositionClicked = -1;
    }

    /**
     * Forwards to the activity's progress indicator. If the fragment is detached, getActivity is
     * null and the call is skipped, so request callbacks that finish after detachment do nothing.
     */
    private void pbVisibility(int visibility) {
        if (getActivity() == null) {
            return;
        }

        ((MainActivity) getActivity()).pbVisibility(visibility);
    }

    //alert per la gestione dei messaggi dei biglietti
    private void showSMSPermission(String title, String message, String checkboxText) {
        // Two stored flags gate the prompt: manage_sms_view holds the skip checkbox state and
        // manage_sms is set to false by NO. If either is true, or the application flag says not to
        // show the prompt, no dialog appears.
        boolean CHECK_SMS_DATA = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).getBoolean("manage_sms_view", false);
        boolean MANAGE_SMS_DATA = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).getBoolean("manage_sms", false);

        if (!((GoQuickApplication) getActivity().getApplication()).isShowSMSPermissionAlert() || CHECK_SMS_DATA || MANAGE_SMS_DATA) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_skip, null);
        final CheckBox chkSkip = (CheckBox) promptsView.findViewById(R.id.chk_skip);
        chkSkip.setText(checkboxText);
        alert.setView(promptsView);

        alert.setTitle(title);
        alert.setMessage(message);

        // YES clears the application flag and stores the checkbox state. It then requests read,
        // send and receive SMS permissions with request code 1.
        alert.setPositiveButton("SI'", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                ((GoQuickApplication) getActivity().getApplication()).setShowSMSPermissionAlert(false);
                getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putBoolean("manage_sms_view", chkSkip.isChecked()).commit();
                //se si seleziona di leggere ed inviare sms... richiedi i permessi per la lettura/invio
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, 1);
            }
        });

        // NO clears the same flag, stores manage_sms as false and stores the checkbox state. The
        // early return tests only for true values, so once the application flag allows it again
        // the dialog reappears unless the box was checked.
        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                ((GoQuickApplication) getActivity().getApplication()).setShowSMSPermissionAlert(false);
                getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putBoolean("manage_sms", false).commit();
                getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putBoolean("manage_sms_view", chkSkip.isChecked()).commit();
            }
        });

        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs how many permissions came back in the result.
        Log.d("PERMISSION", "permission " + permissions.length);
    }

    //Adapter for RecyclerView
    class CittaRecyclerViewAdapter extends RecyclerView.Adapter<CittaRecyclerViewAdapter.CittaViewHolder> implements Filterable {
        /**
         * objects is what the list displays, whether filtered or sorted. originalObjects is the
         * full list that filtering starts from and that an empty query restores.
         */
        private List<Service> objects, originalObjects;

        private IViewHolderClickListener clickListener;

        /**
         * Applies the saved sort preference when the adapter is created. With the "localizzami"
         * setting on, -1 keeps the order, 0 sorts alphabetically and any other value sorts by
         * distance. With it off, only 0 sorts, so a saved distance preference of 1 shows the list
         * unsorted.
         */
        public CittaRecyclerViewAdapter(List<Service> objects) {
            this.objects = objects;
            // Until a sort happens, both fields refer to the same list instance.
            originalObjects = this.objects;


            int sortType = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).getInt("order_cities_proximity", -1);

            //ordina in base all'impostazione salvata e allo stato di localizzami
            if (DBHelper.getInstance(getActivity()).getNotificheImpostazioni("localizzami")) { // localizzami è attivo

                if (sortType == -1) {
                    originalObjects = this.objects;
                } else if (sortType == 0) {
                    this.objects = sortCities(this.objects, 0);
                    originalObjects = this.objects;
                } else { // ordinato per prossimità
                    this.objects = sortCities(this.objects, 1);
                    originalObjects = this.objects;
                }

            } else { // localizzami non è attivo

                if (sortType == -1 || sortType == 1) {
                    originalObjects = this.objects;
                } else {
                    this.objects = sortCities(this.objects, 0);
                    originalObjects = this.objects;
                }
            }

            // A tap passes the city name as "title" and clears search focus, which hides the list.
            // It records the position for restoring the scroll, then asks the activity to open
            // SceltaServizioFragment. The position indexes the list currently displayed, which may
            // be a filtered subset.
            clickListener = new IViewHolderClickListener() {
                @Override
                public void onItemClick(int position, View v) {
                    Log.d("CittaRecyclerViewAdapte", "onItemClick " + position);

                    //passo il nome del pulsante cliccato
                    Bundle bundle = new Bundle();
                    bundle.putString("title", CittaRecyclerViewAdapter.this.objects.get(position).getCity());

                    searchView.clearFocus();

                    rvOfSearchViewPositionClicked = position;

                    ((IActivityCommunication) getActivity()).openFragment(SceltaServizioFragment.class, bundle);
                }

                @Override
                public void onItemLongClick(int position, View v) {
                    Log.d("CittaRecyclerViewAdapte", "onItemLongClick " + position);
                }
            };
        }

        @Override
        public CittaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.scegli_citta_list_item_layout, parent, false);

            return new CittaViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CittaViewHolder holder, int position) {
            holder.getTv().setText(objects.get(position).getCity());
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return objects != null ? objects.size() : 0;
        }


        /**
         * Sends taps and long taps to the adapter's shared clickListener with the holder's current
         * adapter position.
         */
        public class CittaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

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
                // Returning false means the long press is not consumed, so other handlers may
                // still receive it.
                return false;
            }
        }


        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. Under the android.widget.Filter contract,
            // performFiltering runs on a worker thread and publishResults on the UI thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    Log.d("CittaRecyclerViewAdapte", "performFiltering");
                    List<Service> newList = null;

                    //se il campo di ricerca è vuoto imposto la lista originale
                    if (constraint.length() == 0) {
                        // An empty query restores the full list instance itself, not a copy.
                        newList = originalObjects;
                    } else {
                        // The query is lowercased, then matched by prefix: "ro" keeps "Roma" but
                        // not "Torino".
                        newList = getFilteredResults(constraint.toString().toLowerCase());
                    }

                    //creo un nuovo risultato
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = newList;

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    Log.d("CittaRecyclerViewAdapte", "publishResults");
                    // The displayed list is replaced by the filter result, and the full list is
                    // left untouched for the next query.
                    objects = (List<Service>) results.values;
                    notifyDataSetChanged();

                    //se alla fine del filtro i risultati sono solo 1
                    //imposto automaticamente il risultato
                    if (objects.size() == 1) {
                        // A single match is picked as if tapped, with a null view, which opens the
                        // service screen at once. For example, typing until only one city remains
                        // opens that city without a tap.
                        clickListener.onItemClick(0, null);
                    }
                }

                // Always matches against the full list, never an earlier filtered result, so
                // deleting characters widens the results again.
                protected List<Service> getFilteredResults(String constraint) {
                    List<Service> results = new ArrayList<>();

                    for (Service object : originalObjects) {
                        if (object.getCity().toLowerCase().startsWith(constraint.toLowerCase())) {
                            results.add(object);
                        }
                    }

                    return results;
                }
            };
        }

        // 0 = ordinamento per città
        // 1 = ordinamento per località
        //forceReload comunico se è necessario caricare ex novo la lista (riceve observable)
        public void notifyThatDataSetChanged(int sortType, boolean forceReload) {
            Log.d(S_TAG, "CittaRecyclerViewAdapter notifyThatDataSetChanged");

            //ricarico completamente la lista di tutti i servizi non ordinata
            if (forceReload || originalObjects == null) {
                // Reloads distinct cities from ServicesContentManager when forced by the services
                // observer or when no list exists yet. The new list replaces both fields, so any
                // active filter is dropped.
                originalObjects = ServicesContentManager.getAllDistinctCityServices(getActivity());
                objects = originalObjects;
            }

            // Only types 0 and 1 re-sort, replacing both lists with the sorted copy. Other values,
            // such as -1 for no saved preference, keep the loaded order.
            if (sortType == 0 || sortType == 1) {
                originalObjects = sortCities(originalObjects, sortType);
                objects = originalObjects;
            }

            // Redraws the list whether or not anything was reloaded or sorted.
            notifyDataSetChanged();
        }

    }

}
