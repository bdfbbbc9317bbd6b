/*
 * Shows the detail of one stored purchase: a circular countdown with the time left, the price,
 * stall name, duration, purchase time and city, plus a one-card list from which the same item can
 * be bought again by SMS. The purchase id arrives through setArguments, onViewCreated binds the
 * views through setReferences, and every onResume calls populateView. populateView loads the
 * purchase and its service item once through ServicesContentManager and caches them in fields that
 * the inner adapter also reads. The adapter's card stores the favourite star through DBHelper, and
 * its buy button asks for SMS permissions in turn before a confirmation alert and the send.
 */
package it.h3g.mobileticketing.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class MieiAcquistiDetailSostaConRicaricaFragment extends Fragment {
    /**
     * The tag is the first 21 characters of the simple class name, which keeps it short enough for
     * Android's log tag limit; substring throws if the name were ever shorter than 21 characters.
     */
    private final static String S_TAG = MieiAcquistiDetailSostaConRicaricaFragment.class.getSimpleName().substring(0,21);
    private String title;
    /**
     * Stays null until setArguments sees the key, and becomes -1 when the key holds no long;
     * populateView loads nothing unless it is present and above -1.
     */
    private Long acquistiItemId;
    /**
     * Cached purchase row, loaded on the first populateView pass and reused on every later resume;
     * the adapter reads its zone id.
     */
    private DBHelper.Acquisti acquisti;
    /**
     * Cached item of the purchase, shared with the adapter: its non-null state decides both the
     * adapter's item count and whether the labels are filled.
     */
    private ServiceItem serviceItem;

    private View card;

    private TextView tv_prezzo2, tv_durata2, tv_data_acquisto, tv_tempo2, tv_stallo2, tv_citta, tv_riacquista;
    private CircleFillPercentageImageView cd;
    private ImageView iv_icona2;
    private RecyclerView rv;


    public MieiAcquistiDetailSostaConRicaricaFragment(){}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.miei_acquisti_detail_sosta_fragment_layout, container, false);
    }

    /**
     * The action bar custom view must already exist with the tv_elimina and tv_annulla views,
     * since both lookups are dereferenced without a null check.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(S_TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_elimina).setVisibility(View.GONE);
        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_annulla).setVisibility(View.GONE);
        setReferences(view);
    }


    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args != null) {
            Log.d(S_TAG, "setArguments");

            if (args.containsKey("title")) {
                title = args.getString("title", null);
            }
            if (args.containsKey("acquistiItemId")) {
                acquistiItemId = args.getLong("acquistiItemId", -1L);
            }
        }
        Log.d(S_TAG, "setArguments passed from MieiAcquistiFragment " + title + ", " + acquistiItemId);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TextView)(((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title))).setText(getString(R.string.sosta_con_ricarica_title));
        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.VISIBLE);

        populateView();
    }








    /**
     * Must run before populateView, which uses these views and the list without null checks;
     * onViewCreated calls it before the first onResume.
     */
    private void setReferences(View view) {
        Log.d(S_TAG, "setReferences");

        tv_prezzo2 = (TextView) view.findViewById(R.id.tv_prezzo2);
        tv_stallo2 = (TextView) view.findViewById(R.id.tv_stallo2);
        tv_durata2 = (TextView) view.findViewById(R.id.tv_durata2);
        tv_data_acquisto = (TextView) view.findViewById(R.id.tv_data2);
        tv_citta = (TextView) view.findViewById(R.id.tv_citta);
        iv_icona2 = (ImageView) view.findViewById(R.id.iv_icona2);
        tv_tempo2 = (TextView) view.findViewById(R.id.tv_tempo2);
        tv_riacquista = (TextView) view.findViewById(R.id.tv_riacquista);
        // The circular countdown view is bound to the iv_icona id, while iv_icona2 holds the small
        // transparent icon.
        cd = (CircleFillPercentageImageView) view.findViewById(R.id.iv_icona);
        rv = (RecyclerView)view.findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);
        // Nested scrolling is off, so the single card scrolls with its parent rather than on its
        // own.
        rv.setNestedScrollingEnabled(false);
    }


    /**
     * Loads data lazily: the purchase once from its id, then its service item and service once
     * from the purchase, and it sets up the list adapter on the first pass that has an item. Later
     * resumes skip the loading and only refresh the labels and the countdown.
     */
    private void populateView() {
        Log.d(S_TAG, "populateView " + acquistiItemId);
        Service service = null;
        // Loads only while nothing is cached and the id is set and non-negative, so a missing id
        // leaves every label untouched.
        if (acquisti == null && acquistiItemId != null && acquistiItemId > -1L){
            acquisti = ServicesContentManager.getPurchasedService(getActivity(), acquistiItemId);

        }
        if (serviceItem == null && acquisti != null && acquistiItemId > -1L){
            // The service item is found by the id stored in the purchase, and the service by the
            // item's service id; the city label comes from that service.
            serviceItem = ServicesContentManager.getServiceItemForId(getActivity(), acquisti.getServiceItemId());
            service = ServicesContentManager.getServicesForId(getActivity(), serviceItem.getService().intValue());
            // An existing adapter is told to rebind, while a new one binds the single card as soon
            // as it is attached.
            if (rv.getAdapter() != null)
                ((MieiAcquistiDetailRecyclerViewAdapter)rv.getAdapter()).notifyThatDataSetChanged();
            else
                rv.setAdapter(new MieiAcquistiDetailRecyclerViewAdapter());
        }
        else{
            // This branch uses the serviceItem loaded by an earlier call, if any. It only
            // recreates the adapter and the city lookup when the list has no adapter yet.
            if (rv.getAdapter() == null && serviceItem != null){
                service = ServicesContentManager.getServicesForId(getActivity(), serviceItem.getService().intValue());
                rv.setAdapter(new MieiAcquistiDetailRecyclerViewAdapter());
            }
        }

        if (serviceItem != null) {
            // When the item is known, the duration text is set on every pass.
            tv_durata2.setText(serviceItem.getDuration().getDescription());

            // Picks the zone whose id equals the zone stored in the purchase and takes its price
            // and name; when no zone matches, both labels keep their previous text.
            for (int k = 0; k < serviceItem.getZone().getZones().size(); k++){
                if (serviceItem.getZone().getZones().get(k).getId() == acquisti.getZoneId()){
                    tv_prezzo2.setText(Utils.doubleToItalianRappresentation(serviceItem.getZone().getZones().get(k).getPrice()) + " " + serviceItem.getCurrency());
                    tv_stallo2.setText(serviceItem.getZone().getZones().get(k).getName());
                    break;
                }
            }

        }
        if (acquisti != null) {
            // Formats the purchase time as hour and minute padded to two digits, then day, month
            // and year without padding; the +1 is needed because Calendar months count from zero.
            Calendar cal = Calendar.getInstance();
            cal.setTime(acquisti.getTimeAsDate());
            String str = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)) + " del " + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
            tv_data_acquisto.setText(str);
        }
        Log.d(S_TAG, "tv_citta.setText " + ((service != null) ? service.getCity() : "service is null"));
        // When service was not looked up on this pass, the city label keeps the city shown before.
        if (service != null)
            tv_citta.setText(service.getCity());

        // The icons and the gray ring colour are set again on every pass.
        cd.setBackgroundResource(R.drawable.ico_sosta_con_ricarica);
        iv_icona2.setBackgroundResource(R.drawable.ico_sosta_con_ricarica_transparent);
        cd.setColor(Utils.getColor(getActivity(), R.color.colorGray));

        // The countdown is redrawn on each resume, so the time left reflects the moment the screen
        // is shown; nothing here redraws it while the screen stays open.
        if (serviceItem != null)
            setCircularTimeRemaining(cd, serviceItem.getDuration(), acquisti);
    }


    /**
     * Draws the ring and the time-left text for the two duration types this screen knows. The
     * first type counts down from purchase time plus the interval in seconds. The second counts
     * down to 23:59:59 of the purchase day. Any other type only gets the start angle, so the ring
     * and the text stay as they were.
     */
    private void setCircularTimeRemaining(CircleFillPercentageImageView cd, Duration duration, DBHelper.Acquisti acquisti) {
        cd.setStartAngle(270F);
        if (duration.getType().equals("fromPurchaseTime")) {
            //NOTA BENE: se non viene inserito il tempo il sistema considera comunque solo la giornata di acquisto

            if (duration.getInterval() == 0L) {
                // With no interval the ring is shown empty and the text falls back to the
                // duration's description.
                cd.showValue(0.0F, 360F, false);
                tv_tempo2.setText(duration.getDescription());
                return;
            }

            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();

            cal1.setTime(new Date(System.currentTimeMillis()));
            cal2.setTime(acquisti.getTimeAsDate());
            // The end time is the purchase time plus the interval in seconds; intValue limits the
            // interval to int range.
            cal2.add(Calendar.SECOND, duration.getInterval().intValue());


            // The countdown is shown when the end time falls on today's calendar day or later.
            // Otherwise the ticket is drawn as expired.
            boolean sameDays = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));

            // Passing this test is not enough to show time left: if the end was earlier today,
            // diffInSec is negative and the inner else draws the ticket as expired.
            if (sameDays || cal2.after(cal1)){
                float tInterval = duration.getInterval();
                float percentage;
                float startAngle;
                // The result is the seconds left until the end; the division truncates, so any
                // part of a second is dropped.
                long diffInSec = TimeUnit.MILLISECONDS.toSeconds(cal2.getTime().getTime() - cal1.getTime().getTime());
                if (diffInSec >= 0) {
                    // Example: an interval of 3600 s, a purchase at 10:00 and now 10:15 give an
                    // end of 11:00 and 2700 s left. The percentage is 0.75 and startAngle is 360.
                    // The ring gets 90 of 360, the elapsed share, and the text reads 45 minuti.
                    percentage = diffInSec / tInterval;
                    startAngle = 360.0F - (percentage * 360F) + 270F;

                    Log.d(S_TAG, "diffInSec: " + diffInSec + ", startAngle: " + startAngle + ", percentage: " + percentage + ", cal2: " + cal2.getTime().toString() + ", cal1: " + cal1.getTime().toString());
                    // The 270 added above is taken off again, so the value passed equals (1 -
                    // percentage) * 360: 0 at purchase time, 360 at expiry.
                    cd.showValue(startAngle - 270F, 360F, false);

                    // Hours are whole hours left and minutes the remainder; minutes alone are
                    // shown when under an hour is left.
                    int hours = (int) (diffInSec / 3600);
                    int minutes = (int) (diffInSec % 3600) / 60;

                    tv_tempo2.setText(hours > 0 ? (hours + " ore e " + minutes + " minuti") : (minutes + " minuti"));
                }
                else{
                    // A full ring with 0 minuti is the expired display.
                    cd.showValue(360F, 360F, false);
                    tv_tempo2.setText("0 minuti");
                }
            }
            else{
                // Same expired display when the end falls on an earlier day than today.
                cd.showValue(360F, 360F, false);
                tv_tempo2.setText("0 minuti");
            }
        }
        else if (duration.getType().equals("fromMidnight")) {

            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();

            // Here cal1 is the purchase time and cal2 the current time; only a purchase made today
            // can show time left.
            cal1.setTime(acquisti.getTimeAsDate());
            cal2.setTime(new Date(System.currentTimeMillis()));

            boolean sameDays = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));

            if (sameDays) {
                // Moves cal2 to 23:59:59.000 of today; the HOUR_OF_DAY set after AM_PM is the one
                // that decides the hour.
                cal2.set(Calendar.AM_PM, Calendar.PM);
                cal2.set(Calendar.HOUR_OF_DAY, 23);
                cal2.set(Calendar.MINUTE, 59);
                cal2.set(Calendar.SECOND, 59);
                cal2.set(Calendar.MILLISECOND, 0);


                Calendar now = Calendar.getInstance();
                now.setTime(new Date(System.currentTimeMillis()));

                Log.d(S_TAG, "cal1: " + cal1.getTime().toString() + ", cal2: " + cal2.getTime().toString());

                // The ring here is scaled against a full day of 86400 s, not against the time from
                // purchase to midnight, so a ticket bought in the evening starts with the ring
                // already partly filled.
                long oneDayInSec = 24 * 60 * 60;
                // Example: now 18:00:00 leaves 21599 s, a percentage near 0.25 and a ring value
                // near 270. The hours are 5 and the minutes (21599 - 18000) / 60 = 59, so the text
                // reads 5 ore e 59 minuti.
                long diffInSec = TimeUnit.MILLISECONDS.toSeconds(cal2.getTime().getTime() - now.getTime().getTime());
                if (diffInSec >= 0) {
                    float startAngle;
                    float percentage = diffInSec / (float) oneDayInSec;
                    startAngle = 360.0F - (percentage * 360F) + 270F;

                    Log.d(S_TAG, "diffInSec: " + diffInSec + ", startAngle: " + startAngle + ", percentage: " + percentage);
                    cd.showValue(startAngle - 270F, 360F, false);

                    int hours = (int)diffInSec / 3600;
                    int minutes = (int)((diffInSec - (hours * 3600))%3600)/60;

                    tv_tempo2.setText(hours > 0 ? (hours + " ore e " + minutes + " minuti") : (minutes + " minuti"));
                }
                else{
                    // A negative difference can only come from the clock reaching the last second
                    // of the day, and it is drawn as expired.
                    cd.showValue(360F, 360F, false);
                    tv_tempo2.setText("0 minuti");
                }
            }
            else{
                // A purchase from another day is always drawn as expired in this mode.
                cd.showValue(360F, 360F, false);
                tv_tempo2.setText("0 minuti");
            }
        }
    }




    /**
     * Shows at most one card, built from the fragment's serviceItem and acquisti fields, so it
     * must only be attached after populateView has loaded them.
     */
    public class MieiAcquistiDetailRecyclerViewAdapter extends RecyclerView.Adapter<MieiAcquistiDetailRecyclerViewAdapter.MieiAcquistiDetailViewHolder> {
        private int layoutId = R.layout.sosta_con_ricarica_card_layout;
        /**
         * One listener is shared by every holder; it acts only on clicks of the buy button, while
         * the holder handles the star itself before forwarding.
         */
        private IViewHolderClickListener listener = new IViewHolderClickListener() {
            @Override
            public void onItemClick(int position, final View view) {
                if (view.getId() == R.id.b_acquista){
                    // The text for the zone is read from a tag stored on the button under
                    // zone_text_tag and is passed unchanged to the SMS text builder.
                    final String zone_text = (String)view.getTag(R.string.zone_text_tag);
                    if (!PermissionUtils.isPermissionGranted((AppCompatActivity)getActivity(), Manifest.permission.SEND_SMS)){
                        // SEND_SMS is asked for first and READ_SMS only after it is granted, and
                        // the send runs only once both are held; a denial at either step stops
                        // silently.
                        MainActivity.requestPermission((AppCompatActivity)getActivity(), Manifest.permission.SEND_SMS, Constants.SEND_SMS_REQUEST_CODE, -1, new IRequestPermissionCommunication() {
                            @Override
                            public void onRequestPermissionsResult(int requestCode, @NonNull String permission, @NonNull int grantResult, int fragmentState) {
                                if (grantResult == PackageManager.PERMISSION_GRANTED){
                                    if (!PermissionUtils.isPermissionGranted((AppCompatActivity)getActivity(), Manifest.permission.READ_SMS)){
                                        MainActivity.requestPermission((AppCompatActivity)getActivity(), Manifest.permission.READ_SMS, Constants.READ_SMS_REQUEST_CODE, -1, new IRequestPermissionCommunication() {
                                            @Override
                                            public void onRequestPermissionsResult(int requestCode, @NonNull String permission, @NonNull int grantResult, int fragmentState) {
                                                if (grantResult == PackageManager.PERMISSION_GRANTED){
                                                    if (grantResult == PackageManager.PERMISSION_GRANTED){
                                                        sendSms(zone_text);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    else{
                                        sendSms(zone_text);
                                    }
                                }
                            }
                        });
                    }
                    else{
                        sendSms(zone_text);
                    }
                }
            }

            // The send waits for the user's answer in a confirmation alert, and the code treats
            // any index above zero as consent.
            void sendSms(String zone_text){
                Utils.showAlert(getActivity(), getString(R.string.app_name), getString(R.string.alert_procedi_con_acquisto), R.string.alert_yes, R.string.alert_no, new IAlertListener() {
                    @Override
                    public void onResult(int index) {
                        if (index > 0){
                            // The service is read again from DBHelper rather than from the city
                            // lookup in populateView, so its sms and sender values are current at
                            // send time.
                            Service service = DBHelper.getInstance(getActivity()).getServiceForId(serviceItem.getService().intValue());
                            if (service.getSms() != null && serviceItem.getZone() != null && serviceItem.getZone().getZones() != null && serviceItem.getZone().getZones().size() > 0){
                                for (int k = 0; k < serviceItem.getZone().getZones().size(); k++){
                                    if (serviceItem.getZone().getZones().get(k).getId() == acquisti.getZoneId()){
                                        // Both the zone's SMS template and the service's sms value
                                        // must be non-empty; if either is empty, a toast is shown
                                        // and nothing is sent.
                                        if (serviceItem.getZone().getZones().get(k).getSmstext().isEmpty() || service.getSms().isEmpty()){
                                            Toast.makeText(getActivity(), getString(R.string.alert_message_no_dati_sms), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        String cf = null;
                                        String templateText = serviceItem.getZone().getZones().get(k).getSmstext();

                                        // The template is filled with a null value for cf and with
                                        // the zone text; a null result aborts the send.
                                        String smsText = Utils.buildSmsText(templateText, cf, zone_text);
                                        Log.d(S_TAG, "Utils.buildSmsText " + smsText);
                                        if (smsText == null){
                                            return;
                                        }

                                        // Passes the service's sms and sender values, the built
                                        // text, the item id and the matched zone id; the loop ends
                                        // after the first matching zone.
                                        Utils.sendSms(getActivity(), service.getSms(), service.getSender(), smsText, null, null, serviceItem.getId().intValue(), serviceItem.getZone().getZones().get(k).getId().intValue(), null, 1000);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onItemLongClick(int position, View view) {}
        };


        MieiAcquistiDetailRecyclerViewAdapter() {}

        @Override
        public MieiAcquistiDetailViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
            // layoutId is the only layout used, so every card has the same view type.
            View v = LayoutInflater.from(getActivity()).inflate(layoutId, viewGroup, false);
            return new MieiAcquistiDetailViewHolder(v, listener);
        }

        @Override
        public void onBindViewHolder(MieiAcquistiDetailViewHolder holder, final int position) {
            holder.getTv_title().setVisibility(View.VISIBLE);
            holder.getTv_subtitle().setVisibility(View.VISIBLE);
            holder.getTv_description().setVisibility(View.VISIBLE);
            holder.getTv_price2().setVisibility(View.VISIBLE);
            holder.getTv_price().setVisibility(View.VISIBLE);

            if (serviceItem.getZone() != null && serviceItem.getZone().getZones() != null && serviceItem.getZone().getZones().size() > 0){
                for (int k = 0; k < serviceItem.getZone().getZones().size(); k++){
                    if (serviceItem.getZone().getZones().get(k).getId() == acquisti.getZoneId()){
                        holder.getTv_title().setText(serviceItem.getZone().getZones().get(k).getName());
                        // A zone price of exactly zero is shown as a message string instead of an
                        // amount.
                        if (serviceItem.getZone().getZones().get(k).getPrice() != 0.0D){
                            holder.getTv_price().setText(Utils.doubleToItalianRappresentation(serviceItem.getZone().getZones().get(k).getPrice()) + " " + serviceItem.getCurrency());
                        }
                        else{
                            holder.getTv_price().setText(getString(R.string.dipende_dalla_targa));
                        }
                        break;
                    }
                }
            }


            // The description comes from DBHelper's info record and is the same for any item.
            holder.getTv_description().setText(DBHelper.getInstance(getActivity()).getInfo().getCostmsg());
            holder.getTv_subtitle().setText(getResources().getString(R.string.tv_durata2) + serviceItem.getDuration().getDescription());
            holder.getIv_preferiti().setVisibility(View.VISIBLE);

            // The star is set to full and tagged true only for a favourite; for any other item,
            // the image and tag are left as the layout or an earlier bind set them.
            if (isInFavourites(serviceItem.getId())){
                holder.getIv_preferiti().setImageResource(R.drawable.star_light_green_full);
                holder.getIv_preferiti().setTag(R.string.add_parcheggi_iv_tag_key, true);
            }
        }

        /**
         * Handles the card's clicks itself and then forwards each click to the shared listener
         * with the card's adapter position.
         */
        public class MieiAcquistiDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            private TextView tv_title, tv_subtitle, tv_description, tv_price, tv_price2;
            private ImageView iv_preferiti;
            private Button b_acquista;
            private IViewHolderClickListener listener;

            public MieiAcquistiDetailViewHolder(View view, IViewHolderClickListener listener) {
                super(view);
                tv_title = (TextView)view.findViewById(R.id.tv_title);
                tv_subtitle = (TextView)view.findViewById(R.id.tv_subtitle);
                tv_description = (TextView)view.findViewById(R.id.tv_description);
                // The field tv_price holds the view with id tv_price2 and tv_price2 the view with
                // id tv_price, so text set through getTv_price shows in the tv_price2 view.
                tv_price = (TextView)view.findViewById(R.id.tv_price2);
                tv_price2 = (TextView)view.findViewById(R.id.tv_price);

                iv_preferiti = (ImageView)view.findViewById(R.id.iv_preferiti);
                b_acquista = (Button)view.findViewById(R.id.b_acquista);
                this.listener = listener;
                // The zone row is hidden only if the card layout contains it.
                if (view.findViewById(R.id.ll_zone) != null)
                    view.findViewById(R.id.ll_zone).setVisibility(View.GONE);

                b_acquista.setOnClickListener(this);
                iv_preferiti.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.iv_preferiti){
                    // The tag cycles from absent to true, then between false and true, and the
                    // image follows it, full for true and outline for false.
                    if (iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key) == null){
                        iv_preferiti.setImageResource(R.drawable.star_light_green_full);
                        iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                    }
                    else{
                        if ((Boolean)iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key) == true){
                            iv_preferiti.setImageResource(R.drawable.star_light_green);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, false);
                        }
                        else{
                            iv_preferiti.setImageResource(R.drawable.star_light_green_full);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                        }
                    }
                    // Stores the new state as a favourite for this item and the purchase's zone;
                    // the forwarded click that follows does nothing for the star.
                    DBHelper.getInstance(getActivity()).putFavouriteService(serviceItem.getId().intValue(), (int) acquisti.getZoneId(), null, (Boolean)iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key));
                }
                listener.onItemClick(this.getAdapterPosition(), view);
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

            public TextView getTv_price2() {
                return tv_price2;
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

        @Override
        public int getItemCount() {
            // One card while an item is loaded, none before.
            return serviceItem != null ? 1 : 0;
        }

        /**
         * Resets the layout to the same single card layout and rebinds it, which redraws the
         * labels and the star from the current fields.
         */
        public void notifyThatDataSetChanged(){
            this.layoutId = R.layout.sosta_con_ricarica_card_layout;
            notifyDataSetChanged();
        }


        /**
         * Scans every stored favourite in turn and reports a match on the service item id; a null
         * array from DBHelper counts as not a favourite.
         */
        private boolean isInFavourites(Long serviceItemId) {
            DBHelper.Favourite[] favourites =DBHelper.getInstance(getActivity()).getAllFavourites();
            if (favourites == null)
                return false;
            for (int k = 0; k < favourites.length; k++){
                if(favourites[k].getServiceItemId() == serviceItemId){
                    return true;
                }
            }
            return false;
        }
    }
}
