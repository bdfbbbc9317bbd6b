/*
 * Shows the detail of one purchased urban transport ticket and lets the user buy the same ticket
 * again by SMS. The purchase id arrives in the arguments bundle. Each onResume runs populateView,
 * which loads the purchase record, its service item and its service through
 * ServicesContentManager, caches the first two in fields, fills the labels and draws the remaining
 * validity on a circular gauge. An inner adapter shows at most one card for the cached item. Its
 * buy button runs a chain of SMS permission requests, then a confirmation alert, and then either
 * sends the SMS or first asks for a code through showCodeAlert. The adapter, its listener and its
 * view holder all read the fragment's acquisti and serviceItem fields, so they depend on
 * populateView having set them.
 */
package it.h3g.mobileticketing.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.ixretro.model.welcomeapp.Duration;
import it.ixretro.model.welcomeapp.InfoZone;
import it.ixretro.model.welcomeapp.Service;
import it.ixretro.model.welcomeapp.ServiceItem;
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

public class MieiAcquistiDetailTrasportiUrbaniFragment extends Fragment {
    private static final String S_TAG = "MieiAcquistiTraspDetFr";
    /**
     * Argument keys read in setArguments: the title must be stored as a String and the purchase id
     * as a long under these names.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_PURCHASE_ID = "acquistiItemId";

    private String title;
    /**
     * Purchase row id. It stays null when the argument is absent, and populateView only queries
     * for it when it is set and not below zero.
     */
    private Long acquistiItemId;

    private TextView tv_prezzo2, tv_durata2, tv_data_acquisto, tv_citta, tv_tempo2, tv_riacquista;
    private CircleFillPercentageImageView cd;
    private ImageView iv_icona2;
    /**
     * Purchase record and its service item, loaded once by populateView and kept across resumes.
     * The adapter, the buy flow and the favourite star all read both fields.
     */
    private DBHelper.Acquisti acquisti;
    private ServiceItem serviceItem;
    private RecyclerView rv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.miei_acquisti_detail_trasporti_urbani_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(S_TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_elimina).setVisibility(View.GONE);
        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_annulla).setVisibility(View.GONE);
        // The view fields must be set before onResume, because populateView writes to them.
        setReferences(view);
    }

    @Override
    public void setArguments(Bundle args) {
        // The values are read as soon as the caller supplies the bundle rather than in onCreate;
        // super still stores the bundle as usual.
        super.setArguments(args);
        if(args != null){
            Log.d(S_TAG, "setArguments");
            // Each key is read only when present, so a missing key leaves the field unchanged,
            // which is null for a fresh fragment.
            if(args.containsKey(KEY_TITLE))
                this.title = args.getString(KEY_TITLE, null);

            if(args.containsKey(KEY_PURCHASE_ID))
                this.acquistiItemId = args.getLong(KEY_PURCHASE_ID, -1);
        }
        Log.d(S_TAG, "setArguments passed from MieiAcquistiFragment " +  this.title + ", " + this.acquistiItemId);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action-bar title is changed only when one was passed; otherwise whatever text it
        // already had stays.
        if(title != null){
            ((TextView)((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(title);
        }

        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.VISIBLE);

        // Runs on every resume, so the labels and the remaining-time gauge are refreshed each time
        // the fragment returns to the foreground. Data already cached in acquisti and serviceItem
        // is not reloaded.
        populateView();
    }

    private void setReferences(View parent){
        Log.d(S_TAG, "setReferences");
        tv_prezzo2 = (TextView)parent.findViewById(R.id.tv_prezzo2);
        tv_durata2 = (TextView)parent.findViewById(R.id.tv_durata2);
        tv_data_acquisto = (TextView)parent.findViewById(R.id.tv_data2);
        tv_citta = (TextView)parent.findViewById(R.id.tv_citta);
        iv_icona2 = (ImageView)parent.findViewById(R.id.iv_icona2);
        tv_tempo2 = (TextView)parent.findViewById(R.id.tv_tempo2);
        tv_riacquista = (TextView)parent.findViewById(R.id.tv_riacquista);

        cd = (CircleFillPercentageImageView)parent.findViewById(R.id.iv_icona);
        rv = (RecyclerView)parent.findViewById(R.id.rv);
        // The RecyclerView is told that adapter changes do not alter its own size; it holds at
        // most one card.
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);

        // Nested scrolling is turned off so the list does not take part in nested scroll handling
        // with an enclosing scrolling view.
        rv.setNestedScrollingEnabled(false);
    }

    private void populateView(){
        Log.d(S_TAG, "populateView " + acquistiItemId);
        // The purchase record is fetched only once. A null or negative id, such as -1, skips the
        // lookup and leaves the purchase labels untouched.
        if(acquisti == null && acquistiItemId != null && acquistiItemId > -1){
            acquisti = ServicesContentManager.getPurchasedService(getActivity(), acquistiItemId);
        }
        // The local service is resolved only on passes where serviceItem is loaded now or the
        // adapter is still missing; otherwise it stays null.
        Service service=null;
        if(serviceItem == null && acquisti != null){
            // A null result leaves serviceItem null, so the next resume tries again, and service
            // also stays null.
            serviceItem = ServicesContentManager.getServiceItemForId(getActivity(), Long.valueOf(acquisti.getServiceItemId()));
            service = serviceItem != null ? ServicesContentManager.getServicesForId(getActivity(), serviceItem.getService().intValue()) : null;
            // When the item is newly loaded, an existing adapter is refreshed, otherwise one is
            // created. getItemCount turns to 1 now that serviceItem is set.
            if(rv.getAdapter() != null){
                ((MieiAcquistiDetailRecyclerViewAdapter) rv.getAdapter()).notifyThatDataSetChanged();
            }
            else
                rv.setAdapter(new MieiAcquistiDetailRecyclerViewAdapter());
        }
        else{
            // Reached when serviceItem was already cached or acquisti is still null.
            if(rv.getAdapter() == null && serviceItem != null) {
                // This branch uses the serviceItem set on an earlier pass, if any.
                service = ServicesContentManager.getServicesForId(getActivity(), serviceItem.getService().intValue());
                rv.setAdapter(new MieiAcquistiDetailRecyclerViewAdapter());
            }
        }

        if(serviceItem != null){
            // getDuration() is dereferenced without a check, so a loaded item must carry a
            // duration.
            tv_durata2.setText(serviceItem.getDuration().getDescription());
            // The header price always comes from the first zone, while the card shows the price of
            // the purchased zone. With no zones, the label keeps its layout text.
            if(serviceItem.getZone() != null && serviceItem.getZone().getZones() != null && serviceItem.getZone().getZones().size() > 0){
                tv_prezzo2.setText(Utils.doubleToItalianRappresentation(serviceItem.getZone().getZones().get(0).getPrice()) + " " + serviceItem.getCurrency());
            }
        }

        if(acquisti!=null){
            Calendar cal = Calendar.getInstance();
            cal.setTime(acquisti.getTimeAsDate());

            // Prints zero-padded hours and minutes followed by an unpadded day/month/year.
            // Calendar months start at 0, hence the + 1, so 9:05 on the 3rd of March prints 09:05
            // del 3/3/ followed by the year.
            String tmp_time =  String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
                    + " del " + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
            tv_data_acquisto.setText(tmp_time);
        }

        Log.d(S_TAG, "tv_citta.setText " + (service != null ? service.getCity() : "service is null"));
        // When the service was not resolved on this pass, the city label keeps the city shown before.
        if(service != null)
            tv_citta.setText(service.getCity() + " - " + service.getName());

        // Icons and the gray colour are reset on every pass before the gauge is drawn; without a
        // service item nothing else is drawn.
        cd.setBackgroundResource(R.drawable.ico_bus);
        iv_icona2.setBackgroundResource(R.drawable.ico_bus_transparent);
        cd.setColor(Utils.getColor(getActivity(), R.color.colorGray));
        if(serviceItem != null)
            setCircularTimeRemaining(cd, serviceItem.getDuration(), acquisti);
    }

    /**
     * Draws the remaining validity on the gauge and writes it as hours and minutes in tv_tempo2.
     * The first argument of showValue is 360 minus the remaining fraction times 360; the 270 added
     * into startAngle is taken off again, so it cancels out. The expired branches pass 360.
     * Duration types other than fromPurchaseTime and fromMidnight leave the gauge value and the
     * label as they were.
     */
    private void setCircularTimeRemaining(CircleFillPercentageImageView cd, Duration duration, final DBHelper.Acquisti acquisti){
        cd.setStartAngle(270f);

        if(duration.getType().equals("fromPurchaseTime")){
            // An interval of 0 has no countdown: the gauge gets 0 and the label shows the duration
            // description instead of a time.
            if(duration.getInterval() == 0) {
                cd.showValue(0, 360f, false);
                tv_tempo2.setText(duration.getDescription());
            }

            else{
                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();

                cal1.setTime(new Date(System.currentTimeMillis()));
                cal2.setTime(acquisti.getTimeAsDate());
                // Expiry is the purchase time plus the interval, taken as seconds.
                cal2.add(Calendar.SECOND, duration.getInterval().intValue());

                // The countdown is shown when the expiry falls on today's calendar date or later.
                // An expiry on an earlier day takes the else branch and shows "0 minuti" with a
                // full circle.
                boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
                if(sameDay || cal2.after(cal1)){

                    float interval = duration.getInterval();
                    // Seconds from now until expiry. TimeUnit truncates toward zero, so less than
                    // one second left gives 0 and is not treated as expired.
                    long diffInSec = TimeUnit.MILLISECONDS.toSeconds(cal2.getTime().getTime() - cal1.getTime().getTime());

                    // a negative difference means the ticket has already expired
                    if(diffInSec < 0) {
                        cd.showValue(360, 360, false);
                        tv_tempo2.setText("0 minuti");
                    }

                    else {
                        // Worked example: interval 5400 s, bought 30 minutes ago. Then diffInSec
                        // is 3600, percentage is 0.667, startAngle is 390, showValue gets 120, and
                        // the label reads 1 ore e 0 minuti.
                        float percentage = diffInSec / interval;
                        float startAngle = 360 - percentage * 360 + 270;
                        Log.d(S_TAG, "diffInSec: " + diffInSec + ", startAngle: " + startAngle + ", percentage: " + percentage + ", cal2: " + cal2.getTime().toString() + ", cal1: " + cal1.getTime().toString());

                        cd.showValue(startAngle - 270f, 360, false);
                        // Hours come from whole 3600-second blocks and minutes from the remainder,
                        // with seconds dropped. Under one hour only minutes are shown, so 59
                        // seconds left reads 0 minuti.
                        tv_tempo2.setText((int) (diffInSec / 3600) > 0 ? ((int) (diffInSec / 3600)) + " ore e " + ((int) ((diffInSec % 3600) / 60)) + " minuti" : ((int) ((diffInSec % 3600) / 60)) + " minuti");
                    }
                }

                else{
                    cd.showValue(360, 360, false);
                    tv_tempo2.setText("0 minuti");
                }
            }

        }
        else if(duration.getType().equals("fromMidnight")){

            // A fromMidnight ticket is valid until 23:59:59 of the purchase day. cal1 holds the
            // purchase time and cal2 starts as now.
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();

            cal1.setTime(acquisti.getTimeAsDate());
            cal2.setTime(new Date(System.currentTimeMillis()));
            // Only a purchase made on today's calendar date can still be valid. An earlier day
            // goes to the else branch, which shows a full gauge and 0 minuti.
            boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
            if(sameDay){

                // end of the current day
                cal2.set(Calendar.AM_PM, Calendar.PM);
                // HOUR_OF_DAY is set after AM_PM, and Calendar takes the hour from the most
                // recently set of these fields, so cal2 becomes 23:59:59.000 of today.
                cal2.set(Calendar.HOUR_OF_DAY, 23);
                cal2.set(Calendar.MINUTE, 59);
                cal2.set(Calendar.SECOND, 59);
                cal2.set(Calendar.MILLISECOND, 0);

                // A fresh now is taken because cal2 has been moved to the end of the day.
                Calendar now = Calendar.getInstance();
                now.setTime(new Date(System.currentTimeMillis()));

                Log.d(S_TAG, "cal1: " + cal1.getTime().toString() + ", cal2: " + cal2.getTime().toString());


                long diffInSec = TimeUnit.MILLISECONDS.toSeconds(cal2.getTime().getTime() - now.getTime().getTime());
                if(diffInSec < 0) {
                    cd.showValue(360, 360, false);
                    tv_tempo2.setText("0 minuti");
                }

                else {
                    // The fraction is taken over a full 24-hour day, not over the time left at
                    // purchase. Worked example: at 18:00:00, diffInSec is 21599 and percentage is
                    // about 0.25, so showValue gets about 270 and the label reads 5 ore e 59
                    // minuti.
                    float percentage = diffInSec / (60f * 60f * 24f);
                    float startAngle = 360 - percentage * 360 + 270;
                    Log.d(S_TAG, "diffInSec: " + diffInSec + ", startAngle: " + startAngle + ", percentage: " + percentage);

                    cd.showValue(startAngle - 270f, 360, false);
                    // Same hour and minute split as in the fromPurchaseTime branch. Subtracting
                    // the whole hours before % 3600 leaves the same remainder.
                    tv_tempo2.setText(((int) diffInSec / (60 * 60)) > 0 ? ((int) diffInSec / (60 * 60)) + " ore e " + (int) ((diffInSec - ((diffInSec / 3600) * 3600)) % 3600 / 60) + " minuti" : (int) ((diffInSec - ((diffInSec / 3600) * 3600)) % 3600 / 60) + " minuti");
                }
            }
            else{
                cd.showValue(360, 360, false);
                tv_tempo2.setText("0 minuti");
            }

        }
    }

    /**
     * Asks the user for a code, then sends the SMS template with the text from its first '<'
     * onward replaced by that code. OK with an empty field shows a toast and keeps the dialog
     * open; otherwise the SMS is sent and the dialog dismissed. Example: template "BUS <codice>."
     * with code 42 gives "BUS 42.", where the trailing dot is added back because the split dropped
     * it. Any other text after the placeholder is lost.
     */
    public void showCodeAlert(final String telephone, final String aziendaName, final String message, final int sItemId, final int zoneId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.scegli_codice_alert_layout, null);
        builder.setView(v).setCancelable(true);
        final AlertDialog alert = builder.create();
        final EditText et = ((EditText) v.findViewById(R.id.et));
        v.findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(et.getText().length()==0){
                    Toast.makeText(getActivity(), getString(R.string.trasporti_urbani_no_code_inserted), Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] tmp_arr = message.split("<");
                // If the template has no '<', tmp_arr[0] is the whole template and the code is
                // appended at its end.
                String tmp_msg = tmp_arr[0] + et.getText();
                if (message.endsWith(".")) {
                    tmp_msg += ".";
                }

                // Same argument pattern as the direct send in sendSms, with the service's SMS
                // number and sender passed in by the caller.
                Utils.sendSms(getActivity(), telephone, aziendaName, tmp_msg, null, null, sItemId, zoneId, null, 1000);

                alert.dismiss();
            }
        });
        v.findViewById(R.id.b_annulla).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        // The dialog is shown only while the host activity is not finishing, because showing a
        // window for a finishing activity can fail.
        if (!getActivity().isFinishing()) {
            alert.show();
        }
    }

    /**
     * Adapter for the single card of the purchased service item. It holds no data of its own and
     * reads the fragment's serviceItem and acquisti, so it only binds once populateView has set
     * them.
     */
    public class MieiAcquistiDetailRecyclerViewAdapter extends RecyclerView.Adapter<MieiAcquistiDetailRecyclerViewAdapter.MieiAcquistiDetailViewHolder>{

        private int layoutId;

        MieiAcquistiDetailRecyclerViewAdapter() {
            layoutId = R.layout.trasporti_urbani_card_layout;
        }

        /**
         * Resets the card layout and rebinds through notifyDataSetChanged. populateView calls it
         * when a new item is loaded into an existing adapter.
         */
        public void notifyThatDataSetChanged(){
            this.layoutId = R.layout.trasporti_urbani_card_layout;
            notifyDataSetChanged();
        }

        @Override
        public MieiAcquistiDetailViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(layoutId, viewGroup, false);
            // Each holder gets the adapter's shared listener, which handles the buy button.
            return new MieiAcquistiDetailViewHolder(v, listener);
        }


        // setting the data on the card of the purchased service
        @Override
        public void onBindViewHolder(MieiAcquistiDetailViewHolder holder, int position) {
            // The card price is taken from the zone whose id equals the purchased zone id. A price
            // of 0 shows the dipende_dalla_targa text instead; with no match, the label keeps the
            // layout's text.
            if(serviceItem.getZone() != null && serviceItem.getZone().getZones() != null && serviceItem.getZone().getZones().size() > 0) {
                for(int zi = 0; zi < serviceItem.getZone().getZones().size(); zi++){
                    if(serviceItem.getZone().getZones().get(zi).getId() == acquisti.getZoneId()){
                        if(serviceItem.getZone().getZones().get(zi).getPrice() != 0){
                            holder.getTv_price().setText(Utils.doubleToItalianRappresentation(serviceItem.getZone().getZones().get(zi).getPrice()) + " " + serviceItem.getCurrency());
                        }
                        else{
                            holder.getTv_price().setText(getString(R.string.dipende_dalla_targa));
                        }

                        break;
                    }
                }
            }

            // The description comes from the global info record in DBHelper, not from the service
            // item.
            holder.getTv_description().setText(DBHelper.getInstance(getActivity()).getInfo().getCostmsg());
            holder.getTv_title().setText(serviceItem.getDescription());
            holder.getTv_subtitle().setText(getResources().getString(R.string.tv_durata2) + serviceItem.getDuration().getDescription());
            // Only the favourite case is set here. A non-favourite leaves the star and its tag
            // untouched, so a fresh holder starts with a null tag, which onClick treats as not
            // favourite.
            if(isInFavourites(serviceItem.getId())) {
                holder.getIv_preferiti().setImageResource(R.drawable.star_orange_full);
                holder.getIv_preferiti().setTag(R.string.add_parcheggi_iv_tag_key, true);
            }
        }

        @Override
        public int getItemCount() {
            // One card once the item is loaded and none before, so binding never runs with a null
            // serviceItem.
            return serviceItem != null ? 1 : 0;
        }

        /**
         * Acts only on the buy button. Sending needs SEND_SMS and then READ_SMS: each missing
         * permission is requested in turn through MainActivity.requestPermission, a denial ends
         * the flow without a message, and sendSms runs only once both are granted.
         */
        private IViewHolderClickListener listener = new IViewHolderClickListener() {
            @Override
            public void onItemClick(int position, View clickedView) {

                if (clickedView.getId() == R.id.b_acquista) {

                    if(!PermissionUtils.isPermissionGranted((AppCompatActivity)getActivity(), Manifest.permission.SEND_SMS)){
                        MainActivity.requestPermission((AppCompatActivity)getActivity(), Manifest.permission.SEND_SMS, Constants.SEND_SMS_REQUEST_CODE, -1, new IRequestPermissionCommunication() {
                            @Override
                            public void onRequestPermissionsResult(int requestCode, @NonNull String permission, @NonNull int result, int fragmentState) {
                                if(result == PackageManager.PERMISSION_DENIED){
                                    // do nothing
                                }
                                else if(result == PackageManager.PERMISSION_GRANTED){
                                    // READ_SMS is checked only after SEND_SMS is granted, so the
                                    // two system prompts come one after the other.
                                    if(!PermissionUtils.isPermissionGranted((AppCompatActivity)getActivity(), Manifest.permission.READ_SMS)){
                                        MainActivity.requestPermission((AppCompatActivity)getActivity(), Manifest.permission.READ_SMS, Constants.READ_SMS_REQUEST_CODE, -1, new IRequestPermissionCommunication() {
                                            @Override
                                            public void onRequestPermissionsResult(int requestCode, @NonNull String permission, @NonNull int result, int fragmentState) {
                                                if(result == PackageManager.PERMISSION_DENIED){
                                                    // do nothing
                                                }
                                                else if(result == PackageManager.PERMISSION_GRANTED){
                                                    sendSms();
                                                }
                                            }
                                        });
                                    }
                                    else{
                                        sendSms();
                                    }
                                }
                            }
                        });
                    }
                    else{
                        sendSms();
                    }
                }
            }

            // Asks for confirmation first; only a positive alert result goes on to build and send
            // the message.
            void sendSms(){
                Utils.showAlert(getActivity(), getString(R.string.app_name), getString(R.string.alert_procedi_con_acquisto), R.string.alert_yes, R.string.alert_no, new IAlertListener() {
                    @Override
                    public void onResult(int result) {
                        if (result > 0) {
                            // The service is read again from DBHelper, because populateView keeps
                            // its service only as a local variable.
                            Service service = DBHelper.getInstance(getActivity()).getServiceForId(serviceItem.getService().intValue());
                            InfoZone izone = serviceItem.getZone();
                            String sms = null;
                            // The purchased zone, the first zone when none matches.
                            int zoneIndex = 0;
                            if (izone != null && serviceItem.getZone().getZones() != null && serviceItem.getZone().getZones().size() > 0) {
                                // The scan stops at the last index without testing it, so with no
                                // matching zone id zoneIndex ends on the last zone, and with a
                                // single zone it stays 0.
                                while (zoneIndex < serviceItem.getZone().getZones().size() - 1 && serviceItem.getZone().getZones().get(zoneIndex).getId() != acquisti.getZoneId())
                                    zoneIndex++;
                                // The SMS text is built from that zone's template. A null
                                // result from the builder ends the purchase silently.
                                sms = Utils.buildSmsText(serviceItem.getZone().getZones().get(zoneIndex).getSmstext(),
                                        null, null);
                                if (sms == null) return;
                            }
                            // Any missing piece shows the no-SMS-data toast instead of sending.
                            // This includes an item without zones, which leaves sms null.
                            if (service.getInfo() == null || service.getSms() == null || sms == null || sms.isEmpty() || service.getSms().isEmpty()) {
                                Toast.makeText(getActivity(), getString(R.string.alert_message_no_dati_sms), Toast.LENGTH_SHORT).show();
                            }
                            else{
                                // A template with the <codice> placeholder needs a code from the
                                // user, so the dialog completes the text. Otherwise the built text
                                // is sent as is to the service's SMS number.
                                if(sms.contains("<codice>")){
                                    showCodeAlert(service.getSms(), service.getSender(), sms, serviceItem.getId().intValue(), serviceItem.getZone().getZones().get(zoneIndex).getId().intValue());
                                }
                                else {
                                    // The zone lookups here cannot meet a missing zone list,
                                    // because that case leaves sms null and ends at the toast
                                    // above.
                                    Utils.sendSms(getActivity(), service.getSms(), service.getSender(), sms, null, null, serviceItem.getId().intValue(), serviceItem.getZone().getZones().get(zoneIndex).getId().intValue(), null, 1000);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onItemLongClick(int position, View clickedView) {

            }
        };

        /**
         * Holds the card views and sends clicks on the buy button and the star through onClick.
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
                tv_title = (TextView)v.findViewById(R.id.tv_title);
                tv_subtitle = (TextView)v.findViewById(R.id.tv_subtitle);
                tv_description = (TextView)v.findViewById(R.id.tv_description);
                tv_price = (TextView)v.findViewById(R.id.tv_price2);
                iv_preferiti = (ImageView)v.findViewById(R.id.iv_preferiti);
                b_acquista = (Button)v.findViewById(R.id.b_acquista);
                this.listener = listener;

                // The zone row, when the card layout has one, is hidden on this screen.
                if(v.findViewById(R.id.ll_zone) != null)
                    v.findViewById(R.id.ll_zone).setVisibility(View.GONE);

                b_acquista.setOnClickListener(this);
                iv_preferiti.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The star cycles its tag from null to true, true to false and false to true, with
                // the matching icon. It then saves the new state for this item and the purchased
                // zone.
                if(v.getId() == R.id.iv_preferiti){
                    if(iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key) == null){
                        iv_preferiti.setImageResource(R.drawable.star_orange_full);
                        iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                    }
                    else if((boolean)iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key)){
                        iv_preferiti.setImageResource(R.drawable.star_orange);
                        iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, false);
                    }
                    else{
                        iv_preferiti.setImageResource(R.drawable.star_orange_full);
                        iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, true);
                    }

                    // After the toggle the tag is always non-null, so the Boolean cast never sees
                    // null. The change is written to the database at once.
                    DBHelper.getInstance(getActivity()).putFavouriteService(serviceItem.getId().intValue(), (int) acquisti.getZoneId(), null, (Boolean)iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key));
                }

                // Every click is forwarded, the star included; the listener acts only on
                // b_acquista.
                listener.onItemClick(getAdapterPosition(), v);
            }

            public TextView getTv_title() {
                return tv_title;
            }

            public TextView getTv_subtitle() {
                return tv_subtitle;
            }

            public TextView getTv_description() {
                return tv_description;
            }

            public TextView getTv_price() {
                return tv_price;
            }

            public Button getB_acquista() {
                return b_acquista;
            }

            public ImageView getIv_preferiti() {
                return iv_preferiti;
            }
        }

        /**
         * Linear scan over all stored favourites; a null array counts as no favourites.
         */
        private boolean isInFavourites(Long serviceItemId) {
            DBHelper.Favourite[] favourites = DBHelper.getInstance(getActivity()).getAllFavourites();
            if(favourites == null) return false;
            for(int fi = 0; fi < favourites.length; fi++){
                if(favourites[fi].getServiceItemId() == serviceItemId){
                    return true;
                }
            }
            return false;
        }
    }
}
