/*
 * Lists the user's confirmed purchases in a swipe-to-delete list. Each row shows what was bought,
 * when, at what price, and a wheel filled by how much of its validity has passed. The fragment
 * wires the shared action bar's custom view: tv_annulla toggles a selection mode, tv_elimina
 * deletes the selected purchases, and the rl_seleziona_tutto row selects all. Selection state
 * lives in the fields seleziona_abilitata, seleziona_tutto and selectedServiceItemsToDelete, which
 * the inner adapter reads and updates while binding rows. Each change goes through
 * ServicesContentManager, after which the adapter reloads its two parallel lists from it and
 * redraws.
 */
package it.h3g.mobileticketing.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import it.ixretro.model.welcomeapp.Duration;
import it.ixretro.model.welcomeapp.Service;
import it.ixretro.model.welcomeapp.ServiceItem;
import it.ixretro.model.welcomeapp.Zone;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.contentmanager.observables.IServicesContentManagerObservable;
import it.h3g.mobileticketing.interfaces.IActivityCommunication;
import it.h3g.mobileticketing.utils.Constants;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.Utils;
import it.h3g.mobileticketing.views.CircleFillPercentageImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MieiAcquistiFragment extends Fragment{

    private static final String S_TAG = "MieiAcquistiFragment";
    /**
     * Added to ServicesContentManager in onResume under this class's simple name and removed in
     * onStop under the same key. Its callback body is empty, so content changes do not refresh the
     * list by themselves.
     */
    private IServicesContentManagerObservable listener;

    private IMieiAcquistiRecyclerAdapter adapter;
    private SwipeMenuListView listview;
    private RelativeLayout rl_seleziona_tutto;
    /**
     * Purchases picked for deletion, keyed by purchase id, so picking the same purchase twice
     * keeps one entry. It is null outside selection mode, becomes a new map when selection mode
     * starts or select-all turns on, and is set back to null in onStop.
     */
    private Map<Long,DBHelper.Acquisti> selectedServiceItemsToDelete;
    private boolean firstTime;
    /**
     * seleziona_abilitata shows the check frame on every row; seleziona_tutto makes every bound
     * row count as selected. Both start false in onViewCreated.
     */
    private boolean seleziona_abilitata, seleziona_tutto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to
        // container itself.
        return inflater.inflate(R.layout.i_miei_acquisti_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The action bar's custom view is shared with other screens, so the delete button is
        // hidden and the selection button relabelled "Seleziona" before their listeners are
        // attached.
        super.onViewCreated(view, savedInstanceState);

        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_elimina).setVisibility(View.GONE);
        ((TextView)((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_annulla)).setText("Seleziona");

        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_elimina).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.d(S_TAG,"actionbar elimina clicked, selectedServiceItemsToDelete is "+((selectedServiceItemsToDelete != null)?"not ":"")+"null");
                        // Each selected purchase is removed through ServicesContentManager, the
                        // delete button hides, and rebind reloads the lists so the deleted rows
                        // disappear. With no selection, only a toast is shown.
                        if(selectedServiceItemsToDelete != null && selectedServiceItemsToDelete.size()>0){
                            for (long id:selectedServiceItemsToDelete.keySet()){
                                ServicesContentManager.removePurchasedService(getActivity(), id);
                            }
                            view.setVisibility(View.GONE);
                            adapter.rebind();
                        }else{
                            Toast.makeText(getActivity(),"Seleziona i ticket da eliminare",Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_annulla).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current label decides the new mode. "Seleziona" enters selection
                        // mode and the label becomes " Annulla  ". Any other label leaves
                        // selection mode and restores "Seleziona".
                        String label = ((TextView)v).getText().toString();
                        firstTime = false;
                        seleziona_abilitata = label.equals("Seleziona");

                        ((TextView)v).setText(seleziona_abilitata?" Annulla  ":"Seleziona");
                        if(!seleziona_abilitata) {
                            ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_elimina).setVisibility(View.GONE);
                        }
                        rl_seleziona_tutto.setVisibility(seleziona_abilitata?View.VISIBLE:View.GONE);

                        // Entering starts with an empty selection. Leaving drops the selection, so
                        // a later delete tap only shows the toast.
                        selectedServiceItemsToDelete = (seleziona_abilitata)?(new HashMap<Long,DBHelper.Acquisti>()):(null);

                        // Reloads and redraws the rows, so getView shows or hides the check frame
                        // of every row according to the new mode.
                        adapter.notifyThatDataSetChanged();
                    }
                });

        // These flags are set after the listeners are attached but before the user can tap,
        // because click callbacks run later on the main thread.
        firstTime = true;
        seleziona_abilitata = false;
        seleziona_tutto = false;

        // Builds the list and its listeners, then creates the adapter that the action bar
        // listeners above call.
        setReferences(view);

        listener = new IServicesContentManagerObservable() {

            @Override
            public void onContentChange(String content) {
            }
        };
    }

    /**
     * Finds the views and installs the row-tap, swipe-menu and select-all listeners. It then loads
     * the purchases and sets the adapter, which is created last because the listeners only use it
     * once the user interacts.
     */
    private void setReferences(View rootView) {

        rl_seleziona_tutto = (RelativeLayout)rootView.findViewById(R.id.rl_seleziona_tutto);

        listview = (SwipeMenuListView) rootView.findViewById(R.id.smlv);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode, taps belong to the check frames, so a row tap opens nothing.
                if(seleziona_abilitata)
                    return ;

                // A purchase whose service is no longer in the catalogue has no detail to open.
                if(adapter.getServiceItems().get(position) == null || ServicesContentManager.getServicesForId(getActivity(),adapter.getServiceItems().get(position).getService().intValue()) == null)
                    return ;

                // The detail screen receives the service item description as "title" and the
                // purchase id as "acquistiItemId".
                Bundle args = new Bundle();
                args.putString("title", adapter.getServiceItems().get(position).getDescription());
                args.putLong("acquistiItemId",(adapter.getAcquisti(position).getId()));

                Log.d(S_TAG,"pass to MieiAcquistiDetailFragment "+adapter.getServiceItems().get(position).getDescription()+", "+adapter.getAcquisti(position).getId());

                Service service = ServicesContentManager.getServicesForId(getActivity(),adapter.getServiceItems().get(position).getService().intValue());

                // The service type picks the detail fragment; a type other than the four compared
                // opens nothing.
                if(service.getType().equals(Constants.SERVICES_TYPE.TICKETING.toString())){
                    ((IActivityCommunication) getActivity()).openFragment(MieiAcquistiDetailTrasportiUrbaniFragment.class, args);
                }else if(service.getType().equals(Constants.SERVICES_TYPE.ZTL.toString())){
                    ((IActivityCommunication) getActivity()).openFragment(MieiAcquistiDetailZtlFragment.class, args);
                }else if(service.getType().equals(Constants.SERVICES_TYPE.PARKING.toString()))
                    ((IActivityCommunication) getActivity()).openFragment(MieiAcquistiDetailFragment.class, args);
                else if(service.getType().equals(Constants.SERVICES_TYPE.RECHARGING.toString())){
                    ((IActivityCommunication) getActivity()).openFragment(MieiAcquistiDetailSostaConRicaricaFragment.class, args);
                }
            }
        });

        // The swipe menu has a single red trash item 90 dp wide; dp2px converts that width for the
        // screen density.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(R.color.colorRedDelete);
                // set item width
                deleteItem.setWidth((int)Utils.dp2px(getActivity(), 90));
                // set a icon
                deleteItem.setIcon(R.drawable.ico_trash);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        rl_seleziona_tutto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The visibility of the check view holds the select-all state: INVISIBLE before
                // the tap means select-all is now on.
                View v_seleziona_tutto = v.findViewById(R.id.v_seleziona_tutto);
                seleziona_tutto = (v_seleziona_tutto.getVisibility() == View.INVISIBLE);
                v_seleziona_tutto.setVisibility((seleziona_tutto? View.VISIBLE :View.INVISIBLE));

                // The old selection is always dropped. Turning select-all on rebuilds it from
                // every loaded purchase keyed by id; for example, loaded ids 4, 7 and 9 give a map
                // of those three. Turning it off leaves the selection null.
                selectedServiceItemsToDelete = null;

                if(seleziona_tutto){
                    selectedServiceItemsToDelete = new HashMap<Long, DBHelper.Acquisti>();

                    List<DBHelper.Acquisti> a = adapter.acquisti;

                    for (int i=0; i<a.size(); i++){
                        selectedServiceItemsToDelete.put(a.get(i).getId(),a.get(i));
                    }
                }
                ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_elimina).setVisibility(!seleziona_tutto?View.GONE:View.VISIBLE);

                // Redraws the rows so each row's check follows seleziona_tutto.
                adapter.notifyThatDataSetChanged();

            }
        });

        // set creator
        listview.setMenuCreator(creator);
        // Rows are swiped left to reveal the delete item.
        listview.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

        listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                Log.d("","onMenuItemClick "+ position);

                // The purchase is removed from storage first and then from the selection. The
                // adapter's lists still hold the old rows until notifyThatDataSetChanged reloads
                // them, so both getAcquisti calls see the same purchase.
                ServicesContentManager.removePurchasedService(getActivity(),adapter.getAcquisti(position).getId());

                if(selectedServiceItemsToDelete != null){
                    selectedServiceItemsToDelete.remove(adapter.getAcquisti(position).getId());
                }
                adapter.notifyThatDataSetChanged();
                return false;
            }
        });

        // The first load mirrors notifyThatDataSetChanged. items is built index for index from
        // acquisti, so position i in both lists describes the same purchase.
        List<ServiceItem> items = null;
        List<DBHelper.Acquisti> acquisti = ServicesContentManager.getConfirmedPurchasedServices(getActivity());


        // A null purchase list hides the selection button and the select-all row and shows the
        // notifications icon instead.
        if(acquisti != null){
            items = new ArrayList<>();
            for (int i = 0; i < acquisti.size(); i++) {
                items.add(i,ServicesContentManager.getServiceItemForId(getActivity(),acquisti.get(i).getServiceItemId()));
            }
            ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.GONE);
            ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_annulla).setVisibility(View.VISIBLE);
        }else{
            ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_annulla).setVisibility(View.GONE);
            ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.VISIBLE);
            rl_seleziona_tutto.setVisibility(View.GONE);
        }


        // Both lists may be null here; the adapter then reports zero rows.
        adapter = new IMieiAcquistiRecyclerAdapter(items,acquisti);
        listview.setAdapter(adapter);
    }

    /**
     * The title and the hidden back button are set on every resume because the action bar custom
     * view is shared with other screens.
     */
    public void onResume() {
        super.onResume();

        ((TextView) (((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().
                findViewById(R.id.tv_title))).setText(getString(R.string.miei_acquisti_title));

        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().
                findViewById(R.id.iv_back).setVisibility(View.GONE);

        // Added under the class's simple name, the same key onStop uses to remove it.
        ServicesContentManager.addListener(MieiAcquistiFragment.class.getSimpleName(), listener);

    }

    /**
     * Restores the shared action bar for other screens and drops the selection, so coming back
     * starts with nothing picked.
     */
    public void onStop(){
        super.onStop();

        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_elimina).setVisibility(View.GONE);
        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_annulla).setVisibility(View.GONE);
        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.VISIBLE);

        selectedServiceItemsToDelete = null;

        ServicesContentManager.removeListener(MieiAcquistiFragment.class.getSimpleName());
    }

    /**
     * Binds purchases to rows from two parallel lists: acquisti, loaded from
     * ServicesContentManager, and items, holding the service item for each purchase at the same
     * index. Entries of items may be null, which the row-tap handler and getView check. Rows read
     * and write the fragment's selection fields while they are bound.
     */
    class IMieiAcquistiRecyclerAdapter extends BaseAdapter{

        /**
         * Lets setMaxHeight resize the list once per reload; notifyThatDataSetChanged clears it.
         */
        private boolean resized = false;

        List<ServiceItem> items;
        List<DBHelper.Acquisti> acquisti;

        public IMieiAcquistiRecyclerAdapter(List<ServiceItem> items, List<DBHelper.Acquisti> acquisti){

            this.items = items;
            this.acquisti = acquisti;

            // abbiamo i dati da visualizzare se ho recuperato sia gli acquisti sia i relativi service item di cui tengo l'id
        }

        /**
         * Reloads the purchases from ServicesContentManager and rebuilds items to match. It then
         * shows the selection button or the notifications icon depending on whether a purchase
         * list came back, and notifies the list so getView runs again for the visible rows.
         */
        public void notifyThatDataSetChanged(){

            resized = false;
            acquisti = ServicesContentManager.getConfirmedPurchasedServices(getActivity());
            items = null;



            if(acquisti != null){
                items = new ArrayList<>();
                for (int i = 0; i < acquisti.size(); i++) {
                    items.add(i,ServicesContentManager.getServiceItemForId(getActivity(),acquisti.get(i).getServiceItemId()));
                }
                ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.GONE);
                ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_annulla).setVisibility(View.VISIBLE);
            }else{
                ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_annulla).setVisibility(View.GONE);
                ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.VISIBLE);
                rl_seleziona_tutto.setVisibility(View.GONE);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            // Rows are counted only when both lists exist. items always has the size of acquisti,
            // because it is built by one lookup per purchase.
            if(items != null && acquisti != null)
                return items.size();

            return 0;
        }

        @Override
        public Object getItem(int position) {

            // Returns the purchase record, not the service item.
            if(acquisti != null)
                return acquisti.get(position);

            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id; purchase ids are read through getAcquisti
            // instead.
            return position;
        }

        public List<ServiceItem> getServiceItems() {
            return items;
        }

        public ServiceItem getServiceItem(int id){

            // Only the upper bound is checked; an index past the end returns null.
            if(items != null && id<items.size())
                return items.get(id);

            return null;
        }

        public DBHelper.Acquisti getAcquisti(int id){

            if(acquisti != null && id<acquisti.size())
                return acquisti.get(id);

            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            // convertView is reused when given, so each field set below overwrites what the row
            // showed for a previous position.
            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            if (convertView == null) {
                v = mInflater.inflate(R.layout.i_miei_acquisti_list_item_layout,parent, false);
            }else {
                v = convertView;
            }
            // A purchase whose service item or service is no longer in the catalogue shows its
            // time only.
            Service service = items.get(position) != null ? ServicesContentManager.getServicesForId(getActivity(),items.get(position).getService().intValue()) : null;

            if(service == null)
                Log.d("","ATTENZIONE ");

            // Compares the year and day of year of the purchase time with now. A purchase made
            // today at 09:15 reads "Acquistato alle " plus the time; one made on an earlier day
            // also gets " del " plus the date.
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(acquisti.get(position).getTimeAsDate());
            cal2.setTime(new Date(System.currentTimeMillis()));
            boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);


            String dataString;
            if(sameDay){
                dataString = "Acquistato alle " + acquisti.get(position).getTimeAsString();
            }else{
                dataString = "Acquistato il " + acquisti.get(position).getTimeAsString() + " del " +
                        acquisti.get(position).getDateAsString();
            }
            ((TextView) v.findViewById(R.id.tv_time)).setText(dataString);

            if(service != null && items.get(position).getZone() != null && items.get(position).getZone().getZones() != null && items.get(position).getZone().getZones().size() > 0){
                // The price of the purchase's own zone is shown, the first zone's when none
                // matches. A price of zero leaves the field empty.
                Zone zone = items.get(position).getZone().getZones().get(0);
                // For example, with zones id 1 and id 2 and a purchase for zone 2, zone 2's price
                // is formatted and followed by the item's currency.
                for(Zone z : items.get(position).getZone().getZones())
                    if(z.getId().longValue() == acquisti.get(position).getZoneId()){ zone = z; break; }
                if(zone.getPrice() == 0){
                    ((TextView) v.findViewById(R.id.tv_price)).setText("");
                }else{
                    ((TextView) v.findViewById(R.id.tv_price)).setText(Utils.doubleToItalianRappresentation(zone.getPrice())+
                            " "+items.get(position).getCurrency());
                }
            }else{
                ((TextView) v.findViewById(R.id.tv_price)).setText("");
            }

            CircleFillPercentageImageView progressWheel = (CircleFillPercentageImageView) v.findViewById(R.id.iv_icona);

            // The wheel gets the gray color on every bind, whatever the service type.
            int color = Utils.getColor(getActivity(), R.color.colorGray);


            // The service type picks the title, the second line and both icons. For recharging,
            // the title is the name of the purchased zone and the second line shows the service
            // name instead of a city. When no zone matches, tv_title is not written in this bind.
            if(service == null) {
                ((TextView) v.findViewById(R.id.tv_title)).setText("");
                ((TextView) v.findViewById(R.id.tv_city)).setText("");
            }else if(service.getType().equals(Constants.SERVICES_TYPE.PARKING.toString())) {
                ((TextView) v.findViewById(R.id.tv_title)).setText(items.get(position).getDescription());
                ((TextView) v.findViewById(R.id.tv_city)).setText(service.getCity());
                v.findViewById(R.id.iv_icona).setBackgroundResource(R.drawable.ico_parcheggio);
                v.findViewById(R.id.iv_icona2).setBackgroundResource(R.drawable.ico_parcheggio_transparent);
            }else if(service.getType().equals(Constants.SERVICES_TYPE.ZTL.toString())) {
                ((TextView) v.findViewById(R.id.tv_title)).setText(items.get(position).getDescription());
                ((TextView) v.findViewById(R.id.tv_city)).setText(service.getCity());
                v.findViewById(R.id.iv_icona).setBackgroundResource(R.drawable.ico_ztl);
                v.findViewById(R.id.iv_icona2).setBackgroundResource(R.drawable.ico_ztl_transparent);
            }else if(service.getType().equals(Constants.SERVICES_TYPE.TICKETING.toString())) {
                ((TextView) v.findViewById(R.id.tv_title)).setText(items.get(position).getDescription());
                ((TextView) v.findViewById(R.id.tv_city)).setText(service.getCity());
                v.findViewById(R.id.iv_icona).setBackgroundResource(R.drawable.ico_bus);
                v.findViewById(R.id.iv_icona2).setBackgroundResource(R.drawable.ico_bus_transparent);
            }else if(service.getType().equals(Constants.SERVICES_TYPE.RECHARGING.toString())) {

                if(items.get(position).getZone() != null && items.get(position).getZone().getZones() != null) {

                    for(int i=0; i<items.get(position).getZone().getZones().size(); i++){
                        if(items.get(position).getZone().getZones().get(i).getId().longValue() == acquisti.get(position).getZoneId()){
                            ((TextView) v.findViewById(R.id.tv_title)).setText(items.get(position).getZone().getZones().get(i).getName());
                            break;
                        }
                    }
                }

                ((TextView) v.findViewById(R.id.tv_city)).setText(service.getName());
                v.findViewById(R.id.iv_icona).setBackgroundResource(R.drawable.ico_sosta_con_ricarica);
                v.findViewById(R.id.iv_icona2).setBackgroundResource(R.drawable.ico_sosta_con_ricarica_transparent);
            }

            progressWheel.setColor(color);

            // The wheel's value is set only when the service is known.
            if(service != null)
                setCircularTimeRemaining(progressWheel, items.get(position).getDuration(), acquisti.get(position));


            // With select-all on, every bound row is drawn checked and its purchase is put into
            // the selection, so rows bound later, for example after scrolling, are added too.
            // Removing and then putting keeps one entry per id.
            if(seleziona_tutto){
                v.findViewById(R.id.v_seleziona).setVisibility(View.VISIBLE);

                if(selectedServiceItemsToDelete != null){
                    selectedServiceItemsToDelete.remove(acquisti.get(position).getId());
                    selectedServiceItemsToDelete.put(acquisti.get(position).getId(),acquisti.get(position));// e lo vado ad aggiungere
                    ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_elimina).setVisibility(View.VISIBLE);
                }
            }else{

                // Otherwise the row's check is drawn unchecked, and tv_elimina is shown only while
                // the selection is non-empty.
                v.findViewById(R.id.v_seleziona).setVisibility(View.INVISIBLE);

                ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_elimina).
                        setVisibility((selectedServiceItemsToDelete != null && selectedServiceItemsToDelete.size() > 0)?
                                View.VISIBLE:View.GONE);
            }

            // The check frame is changed only when its visibility differs from the mode.
            // requestLayout makes the row remeasure for the added or removed frame.
            if(seleziona_abilitata){
                if(v.findViewById(R.id.fl_seleziona).getVisibility() == View.GONE){
                    v.findViewById(R.id.fl_seleziona).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.fl_seleziona).requestLayout();
                    v.requestLayout();
                }
            }else if(v.findViewById(R.id.fl_seleziona).getVisibility() == View.VISIBLE){
                v.findViewById(R.id.fl_seleziona).setVisibility(View.GONE);
                v.findViewById(R.id.fl_seleziona).requestLayout();
                v.requestLayout();
            }

            // A new listener is set on each bind, so it captures the position the row shows now. A
            // tap flips v_seleziona inside the frame, then adds the purchase when checked or
            // removes it when unchecked. Unchecking also turns select-all off; for example,
            // unchecking one of three selected rows leaves two and clears the select-all check.
            v.findViewById(R.id.fl_seleziona).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    View v_seleziona = v.findViewById(R.id.v_seleziona);
                    boolean selezionato = (v_seleziona.getVisibility() != View.VISIBLE);
                    v_seleziona.setVisibility((selezionato? View.VISIBLE :View.INVISIBLE));

                    // Turning select-all off leaves the selection null, so the map is created on
                    // the first tap after that.
                    if(selectedServiceItemsToDelete == null){
                        selectedServiceItemsToDelete = new HashMap<Long, DBHelper.Acquisti>();
                    }

                    selectedServiceItemsToDelete.remove(acquisti.get(position).getId()); // potrebbe essere già presente, allora lo rimuovo
                    if(selezionato)
                        selectedServiceItemsToDelete.put(acquisti.get(position).getId(),acquisti.get(position)); // e lo vado ad aggiungere
                    else{
                        View v_seleziona_tutto = rl_seleziona_tutto.findViewById(R.id.v_seleziona_tutto);
                        seleziona_tutto = false;
                        v_seleziona_tutto.setVisibility(View.INVISIBLE);
                    }

                    ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_elimina).
                            setVisibility((selectedServiceItemsToDelete == null || selectedServiceItemsToDelete.size() <= 0)?
                                    View.GONE:View.VISIBLE);
                }
            });

            return v;
        }

        /**
         * Shows how much of a purchase's validity has passed, with values out of 360.
         * "fromPurchaseTime" counts duration.getInterval() seconds from the purchase time, and
         * "fromMidnight" runs to 23:59:59 of the purchase day. Any other type leaves the wheel
         * unchanged.
         */
        private void setCircularTimeRemaining(CircleFillPercentageImageView progressWheel, Duration duration, DBHelper.Acquisti acquisti){

            if(duration.getType().equals("fromPurchaseTime")){

                // An interval of zero draws 0 of 360 and returns before the division below.
                if(duration.getInterval() == 0){
                    progressWheel.showValue(0,360,false);
                    return ;
                }

                Calendar now = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                now.setTime(new Date(System.currentTimeMillis()));

                end.setTime(acquisti.getTimeAsDate());
                end.add(Calendar.SECOND, duration.getInterval().intValue());

                // Once the end time has passed, the wheel is drawn full at 360 of 360.
                if(now.after(end)){
                    progressWheel.showValue(360,360,false);
                    return ;
                }else {

                    boolean sameDay = end.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                            end.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);

                    // The end time has not passed here, so an expiry that falls on a later
                    // calendar day is computed as well.
                    if (sameDay || end.after(now)) {

                        long interval = duration.getInterval();

                        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(end.getTime().getTime() - now.getTime().getTime());

                        // percentage is the share of the interval still left, and startAngle minus
                        // 270 equals 360 minus that share times 360, the elapsed part. Example: an
                        // interval of 3600 s bought 15 minutes ago gives diffInSec 2700,
                        // percentage 0.75, startAngle 360 and a value of 90.
                        float percentage = ((float) diffInSec / (float) interval);
                        float startAngle = 360 - (percentage * 360) + 270;

                        Log.d(S_TAG,"diffInSec: " + diffInSec + ", startAngle: " + startAngle + ", percentage: " + percentage + ", cal2: " +
                                end.getTime().toString() + ", cal1: " + now.getTime().toString());

                        // A negative difference draws the wheel full.
                        if(diffInSec < 0){
                            progressWheel.showValue(360,360,false);
                            return ;
                        }

                        progressWheel.setStartAngle(270);
                        progressWheel.showValue(startAngle-270,360,false);


                    } else {

                        progressWheel.showValue(360,360,false);
                        return ;
                    }
                }

            }else if(duration.getType().equals("fromMidnight")){

                Calendar end = Calendar.getInstance();
                Calendar now = Calendar.getInstance();
                end.setTime(acquisti.getTimeAsDate());
                now.setTime(new Date(System.currentTimeMillis()));

                boolean sameDay = end.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                        end.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);

                // Only a purchase made today is computed; a purchase from any earlier day draws
                // the wheel full.
                if (sameDay) {

                    // Moves now to 23:59:59.000 of today. HOUR_OF_DAY is set last, so it decides
                    // the hour over AM_PM and HOUR.
                    now.set(Calendar.MILLISECOND, 0);
                    now.set(Calendar.AM_PM, Calendar.PM);
                    now.set(Calendar.HOUR, 0);
                    now.set(Calendar.HOUR_OF_DAY, 23);

                    now.set(Calendar.MINUTE, 59);
                    now.set(Calendar.SECOND, 59);

                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(new Date(System.currentTimeMillis()));

                    Log.d(S_TAG,"cal1: " + end.getTime().toString() + ", cal2: " + now.getTime().toString());

                    // Seconds from a fresh current time to that end of day. Example: at 18:00:00
                    // diffInSec is 21599, percentage is about 0.25, and the value drawn is about
                    // 270.
                    long diffInSec = TimeUnit.MILLISECONDS.toSeconds(now.getTime().getTime()-cal1.getTime().getTime());


                    if(diffInSec < 0){
                        progressWheel.showValue(360,360,false);
                        return ;
                    }

                    // hours is the number of whole hours left. Subtracting hours*3600 keeps the
                    // seconds below one hour; for example, 21599 gives hours 5 and 3599 seconds.
                    long hours = (int) diffInSec/ 3600;
                    float percentage = ((float)diffInSec/(24*60*60));
                    float startAngle = 360-(percentage*360)+270;

                    Log.d(S_TAG,"diffInSec: "+diffInSec+", startAngle: "+startAngle+", percentage: "+percentage);

                    progressWheel.showValue(startAngle-270,360,false);

                    diffInSec = diffInSec - (hours*3600);
                    long minutes = (diffInSec%3600)/60;

                    Log.d(S_TAG,"diffInSec: "+diffInSec+", startAngle: "+startAngle+", percentage: "+percentage+", cal2: " +
                            now.getTime().toString() + ", cal1: " + end.getTime().toString());

                    if(diffInSec < 0){
                        progressWheel.showValue(360,360,false);
                        return ;
                    }

                    // The same value is drawn again after the start angle is set to 270.
                    progressWheel.setStartAngle(270);
                    progressWheel.showValue(startAngle-270,360,false);

                }else{

                    progressWheel.showValue(360,360,false);
                    return ;
                }
            }

        }

        /**
         * Like notifyThatDataSetChanged, but an empty purchase list also counts as no purchases
         * here, and tv_elimina is hidden as well. It then calls notifyThatDataSetChanged, which
         * loads the purchases again and sets the action bar last by its own null test.
         */
        public void rebind(){

            acquisti = ServicesContentManager.getConfirmedPurchasedServices(getActivity());

            if(acquisti != null && acquisti.size() > 0){
                items = new ArrayList<>();
                for (int i = 0; i < acquisti.size(); i++) {
                    items.add(i,ServicesContentManager.getServiceItemForId(getActivity(),acquisti.get(i).getServiceItemId()));
                }
                ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.GONE);
                ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_annulla).setVisibility(View.VISIBLE);
            }else{
                ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_annulla).setVisibility(View.GONE);
                ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.VISIBLE);
                ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_elimina).setVisibility(View.GONE);
                rl_seleziona_tutto.setVisibility(View.GONE);
            }

            notifyThatDataSetChanged();
        }

        /**
         * Runs only when there are more than three rows and the list has not been resized since
         * the last reload. It measures the first attached child and sets the list height to 3.2
         * rows; for example, rows 100 px high give a 320 px list. Any exception, such as when no
         * child is attached yet, is logged and the height stays as it was.
         */
        private void setMaxHeight(){

            try{

                if(getCount()>3 && !resized){
                    Log.d(S_TAG,"IMieiAcquistiRecyclerAdapter setMaxHeight "+listview.getFirstVisiblePosition());

                    View view = null;
                    for(int i=0; i<listview.getCount(); i++){
                        if(listview.getChildAt(i) != null){
                            view = listview.getChildAt(i);
                            break;
                        }
                    }

                    view.measure(0, 0);

                    int rowHeight = view.getMeasuredHeight();
                    double itemsToVisuualizeNumber = 3.2;// 3 items + 1/5 of another

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(rowHeight*itemsToVisuualizeNumber));
                    listview.setLayoutParams(params);

                    resized = true;
                }
            }catch (Exception  e){
                Log.d(S_TAG,"IMieiAcquistiRecyclerAdapter setMaxHeight exc: "+e);
            }
        }
    }

}
