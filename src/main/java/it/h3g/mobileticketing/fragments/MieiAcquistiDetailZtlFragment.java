/*
 * Shows the details of one stored purchase, identified by the id passed in the argument bundle,
 * and lets the user buy it again by SMS from a single card. setArguments records the title and id,
 * onViewCreated binds the views, and every onResume refills them through populateView.
 * populateView loads the purchase record and its service item only while they are still null and
 * keeps them in fields that the inner adapter reads directly. The price comes from the zone whose
 * id equals the purchase's zone id, and the circular indicator and remaining-time text are derived
 * from the duration type and the purchase time. The adapter renders one card whose buy button goes
 * through the SMS permission requests, a confirmation alert and the SMS send, while its star
 * toggles a favourite flag in the database.
 */
package it.h3g.mobileticketing.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.ixretro.model.welcomeapp.Duration;
import it.ixretro.model.welcomeapp.Service;
import it.ixretro.model.welcomeapp.ServiceItem;
import it.ixretro.model.welcomeapp.Zone;
import it.h3g.mobileticketing.MainActivity;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.interfaces.IAlertListener;
import it.h3g.mobileticketing.interfaces.IRequestPermissionCommunication;
import it.h3g.mobileticketing.interfaces.IViewHolderClickListener;
import it.h3g.mobileticketing.utils.Constants;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.PermissionUtils;
import it.h3g.mobileticketing.utils.Utils;
import it.h3g.mobileticketing.views.CircleFillPercentageImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The arguments must be set before onResume, because populateView loads nothing while
 * acquistiItemId is null. The acquisti and serviceItem fields are the state shared with the inner
 * adapter and its view holder, which read them without keeping copies.
 */
public class MieiAcquistiDetailZtlFragment extends Fragment {

    private static final String S_TAG = "MieiAcquistiDetailFragm";

    // fragment title
    private String title;

    private TextView tv_durata2;
    private TextView tv_data_acquisto;
    private TextView tv_citta;
    private ImageView iv_icona2;
    private TextView tv_tempo2;
    private TextView tv_prezzo2;
    private TextView tv_targa;
    private TextView tv_targa2;
    private TextView tv_riacquista;

    /**
     * Circular indicator driven by setCircularTimeRemaining; populateView resets its icon and gray
     * color on every pass before the time is applied.
     */
    private CircleFillPercentageImageView cd;

    /**
     * Stays null until setArguments sees the key; a bundle holding another type under that key
     * yields -1, which populateView treats as no id.
     */
    private Long acquistiItemId;

    private RecyclerView rv;

    /**
     * Cached purchase record; it is only assigned while null, so once loaded it is not re-read for
     * the life of this instance.
     */
    private DBHelper.Acquisti acquisti;
    /**
     * Cached service item for the purchase; whether it is null also decides whether the adapter
     * reports one card or none.
     */
    private ServiceItem serviceItem;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.miei_acquisti_detail_ztl_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(S_TAG, "onViewCreated");
        // The delete and cancel labels belong to the action bar's custom view, so they are hidden
        // here for this screen. setReferences must run before onResume calls populateView, which
        // writes into every view it binds.
        super.onViewCreated(view, savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_elimina).setVisibility(View.GONE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_annulla).setVisibility(View.GONE);
        setReferences(view);
    }

    @Override
    public void setArguments(Bundle bundle){
        // Only keys that are present overwrite the fields, so a bundle without acquistiItemId
        // leaves any earlier id in place.
        super.setArguments(bundle);

        if(bundle != null){

            Log.d(S_TAG, "setArguments");

            if(bundle.containsKey("title")){
                this.title = bundle.getString("title", null);
            }

            if(bundle.containsKey("acquistiItemId")){
                this.acquistiItemId = bundle.getLong("acquistiItemId", -1L);
            }
        }

        Log.d(S_TAG, "setArguments passed from MieiAcquistiFragment " + title + ", " + acquistiItemId);
    }

    @Override
    public void onResume(){
        // populateView runs on every resume, so returning to this screen recomputes the remaining
        // time in both the circle and the text.
        super.onResume();

        // reimposto il titolo della Fragment
        if(title != null)
            ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(title);

        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.VISIBLE);

        populateView();
    }


    /**
     * Every view field assigned here is later written by populateView without a null check, so the
     * layout must contain each of these ids.
     */
    private void setReferences(View view){
        Log.d(S_TAG, "setReferences");
        tv_prezzo2 = (TextView) view.findViewById(R.id.tv_prezzo2);
        tv_durata2 = (TextView) view.findViewById(R.id.tv_durata2);
        tv_data_acquisto = (TextView) view.findViewById(R.id.tv_data2);
        tv_citta = (TextView)view.findViewById(R.id.tv_citta);
        iv_icona2 = (ImageView)view.findViewById(R.id.iv_icona2);
        tv_tempo2 = (TextView) view.findViewById(R.id.tv_tempo2);
        tv_targa = (TextView) view.findViewById(R.id.tv_targa);
        tv_targa2 = (TextView) view.findViewById(R.id.tv_targa2);
        tv_riacquista = (TextView) view.findViewById(R.id.tv_riacquista);

        cd = (CircleFillPercentageImageView)view.findViewById(R.id.iv_icona);

        rv = (RecyclerView) view.findViewById(R.id.rv);
        // enable the view to manage item number and layout width and height changes
        rv.setHasFixedSize(true);
        // set the default layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(mLayoutManager);

        // disable the scrolling ability of the RecyclerView
        rv.setNestedScrollingEnabled(false);

    }

    /**
     * The purchase is fetched only while acquisti is null and an id is present, and the service
     * item and adapter are set up on the first pass that has a purchase. Later passes skip those
     * lookups, leave service null, and effectively refresh only the time-dependent parts.
     */
    private void populateView(){

        Log.d(S_TAG, "populateView " + acquistiItemId);

        // foremost step : order the retrieving of objects needed by this Fragment

        if(acquisti == null){
            // A missing id or -1 skips the lookup; acquisti then stays null and every
            // purchase-dependent section below is skipped.
            if(acquistiItemId != null && acquistiItemId > -1){
                acquisti = ServicesContentManager.getPurchasedService(getActivity(), acquistiItemId);
            }
        }

        Service service = null;

        // First pass with a purchase: an existing adapter is reused and switched to the card
        // layout for the service type, otherwise a new one is created.
        if(serviceItem == null && acquisti != null) {
            serviceItem = ServicesContentManager.getServiceItemForId(getActivity(), acquisti.getServiceItemId());
            service = ServicesContentManager.getServicesForId(getActivity(), serviceItem.getService().intValue());

            // setting the adapter
            if(rv.getAdapter() != null){
                ((MieiAcquistiDetailRecyclerViewAdapter) rv.getAdapter()).notifyThatDataSetChanged(service.getType());
            } else {
                rv.setAdapter(new MieiAcquistiDetailRecyclerViewAdapter((service.getType())));
            }
        } else if(rv.getAdapter() == null && serviceItem != null) {

            // Reached when the service item is cached but no adapter exists yet. The adapter
            // constructor does not read the type, so the card keeps its default ZTL layout on this
            // path.
            service = ServicesContentManager.getServicesForId(getActivity(), serviceItem.getService().intValue());
            rv.setAdapter(new MieiAcquistiDetailRecyclerViewAdapter((service.getType())));
        }

        // A zone price of 0 shows the "depends on the plate" text instead of an amount. Each zone
        // in the list up to the purchased one writes to the same view.
        if(serviceItem != null){
            tv_durata2.setText(serviceItem.getDuration().getDescription());

            if(serviceItem.getZone() != null) {
                // considero che sia una singola zona
                if (serviceItem.getZone().getZones() != null && serviceItem.getZone().getZones().size() > 0) {
                    for(int i = 0; i < serviceItem.getZone().getZones().size(); i++){
                        // Example: zones with ids 4, 7 and 9 and a purchase of zone 7. Zone 4
                        // writes the plate text, then zone 7 overwrites it with its formatted
                        // price plus the currency and the loop stops. If no id matches, the plate
                        // text written by the last zone remains.
                        if(serviceItem.getZone().getZones().get(i).getId() == acquisti.getZoneId()){
                            if(serviceItem.getZone().getZones().get(i).getPrice() != 0){
                                tv_prezzo2.setText(Utils.doubleToItalianRappresentation(serviceItem.getZone().getZones().get(i).getPrice()) + " " + serviceItem.getCurrency());
                            } else {
                                tv_prezzo2.setText(getString(R.string.dipende_dalla_targa));
                            }
                            break;
                        } else {
                            tv_prezzo2.setText(getString(R.string.dipende_dalla_targa));
                        }
                    }
                }
            }
        }

        if(acquisti != null){

            // The time is shown as zero-padded HH:mm followed by an unpadded day/month/year, with
            // +1 because Calendar months start at 0. For instance, 9:05 on the fifth day of the
            // third month gives "09:05 del 5/3/" followed by the year.
            Calendar cal = Calendar.getInstance();
            cal.setTime(acquisti.getTimeAsDate());

            String str_time = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

            String data = str_time + " del " + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);

            tv_data_acquisto.setText(data);
            tv_targa.setText(acquisti.getTarga());
            tv_targa2.setText(acquisti.getTargaDesc());
        }

        Log.d(S_TAG, "tv_citta.setText " + (service != null ? service.getCity() : "service is null") );

        // When service was not looked up on this pass, the city label keeps the city shown before.
        if(service != null)
            tv_citta.setText(service.getCity());

        // The icons and gray color are set on every pass, even without a service item, so the
        // circle keeps its ZTL look when no time can be computed.
        cd.setBackgroundResource(R.drawable.ico_ztl);
        iv_icona2.setBackgroundResource(R.drawable.ico_ztl_transparent);
        cd.setColor(Utils.getColor(getActivity(), R.color.colorGray));
        if(serviceItem != null)
            setCircularTimeRemaining(cd, serviceItem.getDuration(), acquisti);
    }

    /**
     * Imposta le informazioni circolari sulla base della tipologia di durata del servizio
     * @param cd è l'imageView circolare
     * @param duration è la durata del servizio
     * @param acquisti contiene l'indicazione sul momento dell'acquisto del servizio
     */
    private void setCircularTimeRemaining(CircleFillPercentageImageView cd, Duration duration, DBHelper.Acquisti acquisti){

        // imposto l'angolo di partenza (in gradi)
        cd.setStartAngle(270f);

        // cosa ottengo: valore espresso in secondi
        // l'angolo totale (sweep angle) è 360 gradi, lo percorro in un tempo pari alla durata del servizio acquisito

        if(duration.getType().equals("fromPurchaseTime")){

            // A duration type other than fromPurchaseTime and fromMidnight matches neither branch,
            // leaving the circle value and tv_tempo2 as they were. With an interval of 0 the
            // circle gets value 0 and the duration description replaces the countdown.
            if(duration.getInterval() == 0){ // nessun intervallo: mostro solo la descrizione

                cd.showValue(0, 360, false);
                tv_tempo2.setText(duration.getDescription());


            } else {

                // cal1 is now and cal2 becomes the expiry, that is, the purchase time plus the
                // interval in seconds.
                Calendar cal1 = Calendar.getInstance(), cal2 = Calendar.getInstance();
                cal1.setTime(new Date(System.currentTimeMillis()));
                cal2.setTime(acquisti.getTimeAsDate());

                // intValue converts the interval to int seconds before it is added to the purchase
                // time.
                cal2.add(Calendar.SECOND, duration.getInterval().intValue());

                // The remaining time is only computed when the expiry falls on the same calendar
                // day as now or later. Otherwise the purchase shows 0 minutes.
                if((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) || cal2.after(cal1)){

                    // Example: interval 3600, purchase at 10:00, now 10:15. The expiry is 11:00,
                    // diffInSec is 2700, percentage is 0.75, and startAngle is 360 − 270 + 270 =
                    // 360, so showValue receives 90. The text reads "45 minuti".
                    Float max_seconds = (float) duration.getInterval();

                    long diffInSec = TimeUnit.MILLISECONDS.toSeconds(cal2.getTime().getTime() - cal1.getTime().getTime());

                    // Reached when the expiry fell earlier on the same day as now. The circle is
                    // drawn full and the text is forced to zero, just as in the other-day branch
                    // below.
                    if(diffInSec < 0){ // tempo scaduto

                        cd.showValue(360, 360, false);
                        tv_tempo2.setText("0 minuti");
                        return;
                    }

                    float percentage = diffInSec / max_seconds;
                    // startAngle − 270 equals 360 × (1 − percentage), the share of the interval
                    // already elapsed, expressed in degrees.
                    Float startAngle = 360 - (360 * percentage) + 270;
                    Log.d(S_TAG, "diffInSec: " + diffInSec + ", startAngle: " + startAngle + ", percentage: " + percentage + ", cal2: " + cal2.getTime().toString() + ", cal1: " + cal1.getTime().toString());
                    cd.showValue(startAngle - 270, 360, false); // show the very current time remaining in circle

                    // The cast applies to diffInSec before the division, so hours are truncated.
                    // For example, 5400 s gives 1 hour and a remainder of 1800 s, which is 30
                    // minutes, shown as "1 ore e 30 minuti". Leftover seconds are dropped.
                    int hours = (int) diffInSec / 3600;
                    float diff = diffInSec % 3600;
                    int minutes = (int) diff / 60;

                    String tempo = "";
                    if(hours > 0){
                        tempo = hours + " ore e " + minutes + " minuti";
                    } else {
                        tempo = minutes + " minuti";
                    }

                    tv_tempo2.setText(tempo);

                } else {
                    // deve risultare come 0 minuti rimanenti, zero il tempo rimanente per l'utente per usufruire del servizio

                    cd.showValue(360, 360, false);
                    tv_tempo2.setText("0 minuti");
                    return;
                }
            }

        } else if(duration.getType().equals("fromMidnight")){

            // cal1 first holds the purchase time and is used only to check that the purchase was
            // made today; cal2 starts as now and is moved to 23:59:59.000 of the same day.
            Calendar cal1 = Calendar.getInstance(), cal2 = Calendar.getInstance();
            cal1.setTime(acquisti.getTimeAsDate());
            cal2.setTime(new Date(System.currentTimeMillis()));

            if(cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)){

                // HOUR_OF_DAY is set after AM_PM and HOUR, so as the most recently set hour field
                // it fixes the hour at 23 whatever the two earlier calls set.
                cal2.set(Calendar.AM_PM, Calendar.PM);
                cal2.set(Calendar.HOUR, 0);
                cal2.set(Calendar.HOUR_OF_DAY, 23);
                cal2.set(Calendar.MINUTE, 59);
                cal2.set(Calendar.SECOND, 59);
                cal2.set(Calendar.MILLISECOND, 0);

                Log.d(S_TAG, "cal1: " + cal1.getTime().toString() + ", cal2: " + cal2.getTime().toString());

                // cal1 is replaced by the current time, so the countdown runs from now to the end
                // of the purchase day.
                cal1 = Calendar.getInstance();
                cal1.setTime(new Date(System.currentTimeMillis()));

                // A full circle stands for one whole day. Example: at 18:00:00, diffInSec is 21599
                // and percentage is about 0.25, so showValue gets about 270. The text shows 5
                // hours with (21599 − 18000) % 3600 = 3599 s, which is 59 minutes: "5 ore e 59
                // minuti".
                float max_seconds = 86400f; // secondi in un giorno

                long diffInSec = TimeUnit.MILLISECONDS.toSeconds(cal2.getTime().getTime() - cal1.getTime().getTime());

                if(diffInSec < 0){ // tempo scaduto

                    cd.showValue(360, 360, false);
                    tv_tempo2.setText("0 minuti");
                    return;
                }


                float percentage = diffInSec / max_seconds;
                float startAngle = 360 - (360 * percentage) + 270;
                Log.d(S_TAG, "diffInSec: " + diffInSec + ", startAngle: " + startAngle + ", percentage: " + percentage);
                cd.showValue(startAngle - 270, 360, false); // show the very current time remaining in circle

                int hours = (int) diffInSec / 3600;
                float diff = (diffInSec - (hours * 3600)) % 3600;
                int minutes = (int) diff / 60;

                String tempo = "";
                if(hours > 0){
                    tempo = hours + " ore e " + minutes + " minuti";
                } else {
                    tempo = minutes + " minuti";
                }

                tv_tempo2.setText(tempo);

            } else {
                // deve risultare come 0 minuti rimanenti, zero il tempo rimanente per l'utente per usufruire del servizio

                cd.showValue(360, 360, false);
                tv_tempo2.setText("0 minuti");
                return;
            }


        }


    }

    /**
     * Adapter for at most one card, built from the fragment's serviceItem and acquisti fields.
     * Binding reads both of them, so it depends on populateView having loaded the purchase first.
     */
    public class MieiAcquistiDetailRecyclerViewAdapter extends  RecyclerView.Adapter<MieiAcquistiDetailRecyclerViewAdapter.MieiAcquistiDetailViewHolder>{

        /**
         * Read only in onCreateViewHolder; it starts as the ZTL card and only
         * notifyThatDataSetChanged changes it.
         */
        private int layoutId = R.layout.ztl_card_layout;
        /**
         * Single listener shared by every view holder. It acts only on the buy button; star clicks
         * also reach it but fall through.
         */
        private IViewHolderClickListener listener = new IViewHolderClickListener() {
            @Override
            public void onItemClick(int vh_position, View view) {

                if(view.getId() == R.id.b_acquista){

                    // A purchase needs SEND_SMS and then READ_SMS. Each missing permission is
                    // requested in turn and sendSms runs only once the request chain reports a
                    // grant. A denial at either step ends the flow with no message.
                    if(!PermissionUtils.isPermissionGranted((AppCompatActivity) getActivity(), Manifest.permission.SEND_SMS)) {
                        // check if permission is granted or not

                        MainActivity.requestPermission((AppCompatActivity) getActivity(), Manifest.permission.SEND_SMS, Constants.SEND_SMS_REQUEST_CODE, -1, new IRequestPermissionCommunication() {
                            @Override
                            public void onRequestPermissionsResult(int requestCode, @NonNull String permission, @NonNull int grantResult, int fragmentState) {

                                if(grantResult == PackageManager.PERMISSION_GRANTED){
                                    // permission granted
                                    // check if the READ_SMS permission is granted or not

                                    if (!PermissionUtils.isPermissionGranted((AppCompatActivity) getActivity(), Manifest.permission.READ_SMS)) {
                                        // check if any permission is present

                                        MainActivity.requestPermission((AppCompatActivity) getActivity(), Manifest.permission.READ_SMS, Constants.READ_SMS_REQUEST_CODE, -1, new IRequestPermissionCommunication() {
                                            @Override
                                            public void onRequestPermissionsResult(int requestCode, @NonNull String permission, @NonNull int grantResult, int fragmentState) {

                                                if(grantResult == PackageManager.PERMISSION_GRANTED && grantResult == PackageManager.PERMISSION_GRANTED){
                                                    // permission granted
                                                    sendSms();
                                                }

                                            }
                                        });

                                    } else {

                                        // SEND_SMS was just granted and READ_SMS was already held,
                                        // so the purchase continues directly.
                                        sendSms();
                                    }

                                }

                            }
                        });

                    } else {

                        // With SEND_SMS already held, this path goes straight to the confirmation
                        // alert without a READ_SMS check.
                        sendSms();
                    }

                }
            }

            @Override
            public void onItemLongClick(int vh_position, View view) {

            }

            // Asks for confirmation, then sends the SMS for the zone that matches the purchase,
            // reusing the purchase's plate, plate description and zone text.
            void sendSms(){

                String message = MieiAcquistiDetailZtlFragment.this.getString(R.string.alert_procedi_con_acquisto);

                Utils.showAlert(getActivity(), getString(R.string.app_name), message, R.string.alert_yes, R.string.alert_no, new IAlertListener() {
                    @Override
                    public void onResult(int which) {

                        // Any value of which above zero counts as yes; any other value closes the
                        // dialog without sending.
                        if(which > 0) { // si
                            // procedere con l'acquisto spedendo l'sms

                            Service service = DBHelper.getInstance(getActivity()).getServiceForId(serviceItem.getService().intValue());

                            // The toast appears only when the service has no SMS number or the
                            // item has no zones. A zone list with no match, or a matching zone
                            // with an empty smstext, ends with no message at all.
                            if(service.getSms() != null && !service.getSms().isEmpty() && serviceItem.getZone() != null && serviceItem.getZone().getZones() != null && serviceItem.getZone().getZones().size() > 0){

                                for(int i = 0; i < serviceItem.getZone().getZones().size(); i++){

                                    if(serviceItem.getZone().getZones().get(i).getId() == acquisti.getZoneId() ){

                                        // deve sempre essere definito un smstext nelle zone per acquistare
                                        if(!serviceItem.getZone().getZones().get(i).getSmstext().isEmpty()){
                                            // The zone's smstext is a template filled with the
                                            // plate and zone text. A null result from buildSmsText
                                            // stops the purchase before anything is sent.
                                            String smsText = Utils.buildSmsText(serviceItem.getZone().getZones().get(i).getSmstext(), acquisti.getTarga(), acquisti.getZoneText());

                                            Log.d("ZtlRecyclerViewAdapter", "Utils.buildSmsText " + smsText);

                                            if(smsText == null) return;

                                            Utils.sendSms(getActivity(), service.getSms(), service.getSender(), smsText, acquisti.getTarga(), acquisti.getTargaDesc(), serviceItem.getId().intValue(), serviceItem.getZone().getZones().get(i).getId().intValue(), null, 1000);

                                            break;
                                        }
                                    }
                                }


                            } else {
                                Toast.makeText(getActivity(), getString(R.string.alert_message_no_dati_sms), Toast.LENGTH_SHORT).show();
                            }

                        }

                    }
                });
            }
        };

        /**
         * adapterType is not stored here; mapping a type to a layout happens only in
         * notifyThatDataSetChanged.
         */
        MieiAcquistiDetailRecyclerViewAdapter(String adapterType) {

        }

        @Override
        public MieiAcquistiDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflates whichever layout layoutId selects at the moment the holder is created.
            View view = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);
            return new MieiAcquistiDetailViewHolder(view, listener);
        }

        @Override
        public void onBindViewHolder(final MieiAcquistiDetailViewHolder holder, final int position) {

            // As in populateView, the loop stops at the first zone that matches the purchase.
            if(serviceItem.getZone() != null) {
                // considero che sia una singola zona
                if (serviceItem.getZone().getZones() != null && serviceItem.getZone().getZones().size() > 0) {
                    // Unlike populateView, zones before the match leave the price untouched, so
                    // when no id matches the price view keeps whatever text it already held.
                    for(int i = 0; i < serviceItem.getZone().getZones().size(); i++){
                        if(serviceItem.getZone().getZones().get(i).getId() == acquisti.getZoneId()){
                            if(serviceItem.getZone().getZones().get(i).getPrice() != 0){
                                holder.getTv_price().setText(Utils.doubleToItalianRappresentation(serviceItem.getZone().getZones().get(i).getPrice()) + " " + serviceItem.getCurrency());
                            } else {
                                holder.getTv_price().setText(getString(R.string.dipende_dalla_targa));
                            }

                            break;
                        }
                    }

                }
            }

            // The description is the cost message from the stored info record, so it is the same
            // for any card shown here.
            String description = DBHelper.getInstance(getActivity()).getInfo().getCostmsg();
            holder.getTv_description().setText(description);
            holder.getTv_title().setText(serviceItem.getDescription());
            // The subtitle is the duration label string directly followed by the duration
            // description, with no separator added.
            holder.getTv_subtitle().setText(getResources().getString(R.string.tv_durata2)+serviceItem.getDuration().getDescription());

            // Only the favourite case is written here. A holder that is not a favourite keeps its
            // tag as it is, and on a fresh holder that is null, so the first star click marks it
            // as a favourite.
            if(isInFavourites(serviceItem.getId(), acquisti.getZoneId())){
                holder.getIv_preferiti().setImageResource(R.drawable.star_green_full);
                holder.getIv_preferiti().setTag(R.string.add_parcheggi_iv_tag_key, true);
            }

        }

        @Override
        public int getItemCount() {
            // On this case only this fragment is concerned - one item at time

            return serviceItem != null ? 1 : 0;
        }

        public void notifyThatDataSetChanged(String type){

            // Maps the service type to its card layout; an unrecognised type keeps the current
            // layout. The type must be non-null because equals is called on it.
            if(type.equals("ticketing")){
                this.layoutId = R.layout.trasporti_urbani_card_layout;
            } else if (type.equals("parking")){
                this.layoutId = R.layout.parcheggi_card_layout;
            } else if (type.equals("ztl")){
                this.layoutId = R.layout.ztl_card_layout;
            }

            notifyDataSetChanged();
        }

        /**
         * Both ids are unboxed with intValue before the database lookup, so neither may be null.
         */
        private boolean isInFavourites(Long service, Long zone){

            return DBHelper.getInstance(getActivity()).isInFavourite(service.intValue(), zone.intValue(), null);
        }

        /**
         * Binds one card's views, handles the star toggle locally, and then hands both star and
         * buy button clicks to the shared listener.
         */
        public class MieiAcquistiDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            private TextView tv_title;
            private TextView tv_subtitle;
            private TextView tv_description;
            private TextView tv_price;

            private ImageView iv_preferiti;
            private Button b_acquista;

            private IViewHolderClickListener listener;

            public MieiAcquistiDetailViewHolder(View v, IViewHolderClickListener listener) {

                super(v);

                tv_title = (TextView) v.findViewById(R.id.tv_title);
                tv_subtitle = (TextView) v.findViewById(R.id.tv_subtitle);
                tv_description = (TextView) v.findViewById(R.id.tv_description);
                tv_price = (TextView) v.findViewById(R.id.tv_price2);
                iv_preferiti = (ImageView) v.findViewById(R.id.iv_preferiti);
                b_acquista = (Button) v.findViewById(R.id.b_acquista);

                this.listener = listener;

                // hiding zone widget
                if(v.findViewById(R.id.ll_zone) != null) v.findViewById(R.id.ll_zone).setVisibility(View.GONE);

                b_acquista.setOnClickListener(this);
                iv_preferiti.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {

                // The star state lives in a view tag: an absent or false tag turns it on and true
                // turns it off. The resulting state is saved as a favourite for the purchase's
                // service item and zone.
                if(view.getId() == R.id.iv_preferiti){
                    if(iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key) == null){
                        iv_preferiti.setImageResource(R.drawable.star_green_full);
                        iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                    } else {
                        if((boolean) iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key)){
                            iv_preferiti.setImageResource(R.drawable.star_green);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, false);
                        } else {
                            iv_preferiti.setImageResource(R.drawable.star_green_full);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                        }
                    }
                    DBHelper.getInstance(getActivity()).putFavouriteService(serviceItem.getId().intValue(), (int) acquisti.getZoneId(), null, (boolean) iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key));
                }

                // Every click, including the star, is forwarded with the holder's position; the
                // listener ignores anything but the buy button.
                listener.onItemClick(getAdapterPosition(), view);
            }

            public TextView getTv_title() {
                return tv_title;
            }

            public TextView getTv_subtitle() {
                return tv_subtitle;
            }

            public TextView getTv_price() {
                return tv_price;
            }

            public TextView getTv_description() {
                return tv_description;
            }

            public Button getB_acquista() {
                return b_acquista;
            }

            public ImageView getIv_preferiti() {
                return iv_preferiti;
            }
        }
    }

}
