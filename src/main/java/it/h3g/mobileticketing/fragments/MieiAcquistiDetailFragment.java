/*
 * Shows the details of one stored parking purchase. setArguments takes a title and the purchase
 * id, onViewCreated hides two action-bar items and binds the views, and every onResume calls
 * populateView. populateView loads the purchase and its service item once and caches them in
 * fields. It then fills zone, price, purchase time, plate and city, and sets a circular gauge of
 * the time left through setCircularTimeRemaining. A nested adapter shows one card for the service
 * item; its star toggles a stored favourite, and its buy button asks for SMS permissions before
 * sending the purchase again by SMS.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.ixretro.model.welcomeapp.Duration;
import it.ixretro.model.welcomeapp.Service;
import it.ixretro.model.welcomeapp.ServiceItem;
import it.ixretro.model.welcomeapp.Zone;
import it.h3g.mobileticketing.MainActivity;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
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
 * The view fields are bound by setReferences in onViewCreated and read by populateView in
 * onResume, so they are set before any resume reads them.
 */
public class MieiAcquistiDetailFragment extends Fragment {

    /**
     * Stays within the 23-character limit that older Android versions put on log tags.
     */
    private static final String S_TAG = "MieiAcquistiDetailFragm";

    /**
     * Service item of the purchase, resolved once from acquisti. populateView, the adapter, its
     * view holder and its listener all read it, and the adapter shows its card only while this is
     * non-null.
     */
    private ServiceItem serviceItem;

    private String title;

    /**
     * Purchase id from the arguments; null when no id argument was given.
     */
    private Long acquistiItemId;
    /**
     * Purchase found by id on the first resume that loads it, then kept for later resumes.
     */
    private DBHelper.Acquisti acquisti;

    /**
     * List holding the single service-item card.
     */
    private RecyclerView rv;

    private LinearLayout ll_zona;
    private LinearLayout ll_targa;
    private View v_separator3;
    private View v_separator4;
    private TextView tv_prezzo2;
    private TextView tv_durata2;
    private TextView tv_data_acquisto;
    private TextView tv_citta;
    /**
     * Circular gauge that setCircularTimeRemaining fills with the part of the allowed time already
     * used.
     */
    private CircleFillPercentageImageView cd;
    private ImageView iv_icona2;
    private TextView tv_zona2;
    private TextView tv_tempo2;
    private TextView tv_targa;
    private TextView tv_targa2;
    private TextView tv_riacquista;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflated without attaching to the container; the fragment manager adds the returned view
     * itself.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.miei_acquisti_detail_fragment_layout, container, false);
    }

    @Override public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The action-bar lookups below assume the host is an AppCompatActivity whose support
        // action bar has a custom view containing these ids; otherwise they throw.
        Log.d(S_TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_elimina).setVisibility(View.GONE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_annulla).setVisibility(View.GONE);

        // Must run here, before onResume, because populateView reads every field this binds.
        setReferences(view);
    }

    /**
     * Parses the arguments as they are set, so title and acquistiItemId are ready before the view
     * exists. A null bundle, or a missing key, leaves the field as it was.
     */
    @Override public void setArguments(Bundle args) {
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

    /**
     * Reapplied on each resume because the title and the notification icon belong to the
     * activity's custom action bar, not to this fragment's view. A null title leaves whatever text
     * is already there.
     */
    @Override public void onResume() {
        super.onResume();

        if (title != null) {
            ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText(title);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_notifiche).setVisibility(View.VISIBLE);

        // Runs on every resume, so the time left shown by the gauge is recomputed each time the
        // screen comes back.
        populateView();
    }

    /**
     * Binds each view field by id from the inflated layout. A missing id leaves a null field that
     * populateView would dereference.
     */
    private void setReferences(View v) {
        Log.d(S_TAG, "setReferences");

        ll_zona = (LinearLayout) v.findViewById(R.id.ll_zona);
        ll_targa = (LinearLayout) v.findViewById(R.id.ll_targa);
        v_separator3 = v.findViewById(R.id.v_separator3);
        v_separator4 = v.findViewById(R.id.v_separator4);
        tv_prezzo2 = (TextView) v.findViewById(R.id.tv_prezzo2);
        tv_durata2 = (TextView) v.findViewById(R.id.tv_durata2);
        tv_data_acquisto = (TextView) v.findViewById(R.id.tv_data2);
        tv_citta = (TextView) v.findViewById(R.id.tv_citta);
        iv_icona2 = (ImageView) v.findViewById(R.id.iv_icona2);
        tv_zona2 = (TextView) v.findViewById(R.id.tv_zona2);
        tv_tempo2 = (TextView) v.findViewById(R.id.tv_tempo2);
        tv_targa = (TextView) v.findViewById(R.id.tv_targa);
        tv_targa2 = (TextView) v.findViewById(R.id.tv_targa2);
        tv_riacquista = (TextView) v.findViewById(R.id.tv_riacquista);

        cd = (CircleFillPercentageImageView) v.findViewById(R.id.iv_icona);

        rv = (RecyclerView) v.findViewById(R.id.rv);
        // Fixed size tells the RecyclerView that its size does not depend on the adapter content.
        // Nested scrolling is turned off so the list does not scroll by itself inside a scrolling
        // parent.
        rv.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);
        rv.setNestedScrollingEnabled(false);
    }

    /**
     * Can run on every resume: the database lookups happen only while the cached fields are null,
     * and each block of view updates below is guarded by a null check on those fields.
     */
    private void populateView() {
        Log.d(S_TAG, "populateView " + acquistiItemId);

        Service service = null;
        // The purchase is loaded only once per fragment instance. The -1 default, like a missing
        // argument, marks a missing id.
        if (acquisti == null && acquistiItemId != null && acquistiItemId > -1) {
            acquisti =  ServicesContentManager.getPurchasedService(getActivity(), acquistiItemId);
        }

        // The first pass resolves the item and its service. On later resumes the item is cached,
        // so the else-if branch only fetches the service when no adapter exists yet. Otherwise
        // service stays null and the city label keeps the city shown before.
        if (serviceItem == null && acquisti != null) {
            serviceItem = ServicesContentManager.getServiceItemForId(getActivity(), acquisti.getServiceItemId());
            service = ServicesContentManager.getServicesForId(getActivity(), serviceItem.getService().intValue());
            if (rv.getAdapter() != null) {
                ((MieiAcquistiDetailRecyclerViewAdapter) rv.getAdapter()).notifyThatDataSetChanged();
            } else {
                rv.setAdapter(new MieiAcquistiDetailRecyclerViewAdapter());
            }
        } else if (rv.getAdapter() == null && serviceItem != null){
            service = ServicesContentManager.getServicesForId(getActivity(), serviceItem.getService().intValue());
            rv.setAdapter(new MieiAcquistiDetailRecyclerViewAdapter());
        }

        // Zone and price come from the zone of the service item whose id matches the purchase's
        // zone id. With no zone list, or no match, both labels keep their previous text. acquisti
        // is non-null here because serviceItem is only assigned after acquisti was found.
        if (serviceItem != null) {
            tv_durata2.setText(serviceItem.getDuration().getDescription());

            if (serviceItem.getZone() != null) {
                if (serviceItem.getZone().getZones() != null) {
                    if (serviceItem.getZone().getZones().size() > 0) {
                        for (int i = 0; i < serviceItem.getZone().getZones().size(); i++) {
                            if (serviceItem.getZone().getZones().get(i).getId() == acquisti.getZoneId()) {
                                // The label falls back in order: the purchase's own zone text,
                                // then the zone name, each used only when non-null and non-empty,
                                // and finally the zone id. For an empty zone text and the name
                                // "A", the label is "A".
                                String zone = acquisti.getZoneText() != null && !acquisti.getZoneText().isEmpty()
                                        ?
                                        acquisti.getZoneText()
                                        :
                                        serviceItem.getZone().getZones().get(i).getName() != null && !serviceItem.getZone().getZones().get(i).getName().isEmpty()
                                            ?
                                            serviceItem.getZone().getZones().get(i).getName()
                                            :
                                            serviceItem.getZone().getZones().get(i).getId().toString();
                                tv_zona2.setText(zone);
                                // The amount is formatted by Utils.doubleToItalianRappresentation
                                // and followed by the service item's currency.
                                tv_prezzo2.setText(Utils.doubleToItalianRappresentation(serviceItem.getZone().getZones().get(i).getPrice()) + " " + serviceItem.getCurrency());
                                break;
                            }
                        }
                    }
                }
            }

        }

        if (acquisti != null) {
            // Calendar.getInstance uses the device's default time zone, so the purchase time shows
            // in local time.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(acquisti.getTimeAsDate());
            // MONTH is zero-based, hence the +1, and only hour and minute are zero-padded. Hour 9,
            // minute 5, day 3 and month index 2 give "09:05 del 3/3/" followed by the year.
            String time = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)) + " del " + calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
            tv_data_acquisto.setText(time);

            // Without a plate, the plate row and its separator are hidden; with one, the plate and
            // its description fill that row.
            if (acquisti.getTarga() == null) {
                ll_targa.setVisibility(View.GONE);
                v_separator3.setVisibility(View.GONE);
            } else {
                tv_targa.setText(acquisti.getTarga());
                tv_targa2.setText(acquisti.getTargaDesc());

            }
        }

        Log.d(S_TAG, "tv_citta.setText " + (service != null ? service.getCity() : "service is null"));
        if (service != null) {
            tv_citta.setText(service.getCity());
        }
        // Icons and the gray colour are applied on each pass, whether or not a purchase was found.
        cd.setBackgroundResource(R.drawable.ico_parcheggio);
        iv_icona2.setBackgroundResource(R.drawable.ico_parcheggio_transparent);
        cd.setColor(Utils.getColor(getActivity(), R.color.colorGray));

        // Only a purchase that was found, with its service item, has a remaining time.
        if (serviceItem != null) {
            setCircularTimeRemaining(cd, serviceItem.getDuration(), acquisti);
        }

    }

    /**
     * Sets the gauge and tv_tempo2 from the duration rule. The value passed to showValue is 360
     * times the part of the total already used, because the +270 and -270 cancel: 0 means nothing
     * used and 360 means all used. The text gives the hours and minutes left, with seconds
     * dropped. Duration types other than the two handled here set only the start angle and leave
     * tv_tempo2 unchanged. A null type throws.
     */
    private void setCircularTimeRemaining(CircleFillPercentageImageView cd, Duration duration, DBHelper.Acquisti acquisti) {
        cd.setStartAngle(270f);
        if (duration.getType().equals("fromPurchaseTime")) {
            // A zero interval has no countdown: the gauge gets value 0 and the text is the
            // duration's description.
            if (duration.getInterval() == 0) {
                cd.showValue(0, 360, false);
                tv_tempo2.setText(duration.getDescription());
            } else {
                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                cal1.setTime(new Date(System.currentTimeMillis()));
                cal2.setTime(acquisti.getTimeAsDate());
                // Expiry is the purchase time plus the interval in seconds; intValue limits the
                // interval to the int range.
                cal2.add(Calendar.SECOND, duration.getInterval().intValue());

                // Compares the calendar day of now and of the expiry, not of the purchase. An
                // expiry on a later day than now still has time left; one on an earlier day goes
                // to the else branch and shows as expired.
                boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);

                // diffInSec below is the time from now to expiry, so a negative value means the
                // expiry was earlier today; it is shown as expired.
                if (sameDay || cal2.after(cal1)) {
                    float totalDurationInSec = duration.getInterval();
                    long diffInSec = TimeUnit.MILLISECONDS.toSeconds(cal2.getTime().getTime() - cal1.getTime().getTime());
                    if (diffInSec < 0) {
                        cd.showValue(360, 360, false); // oltre le 24 diventa 0
                        tv_tempo2.setText("0 minuti");
                        return;
                    }
                    // An interval of 3600 s with 900 s left gives percentage 0.25 and startAngle
                    // 360 - 90 + 270 = 540, so the gauge gets 270.
                    float percentage = diffInSec / totalDurationInSec;
                    float startAngle = 360 - percentage * 360 + 270;

                    Log.d(S_TAG, "diffInSec: " + diffInSec + ", startAngle: " + startAngle + ", percentage: " + percentage + ", cal2: " + cal2.getTime().toString() + ", cal1: " + cal1.getTime().toString());
                    cd.showValue(startAngle - 270, 360, false);

                    // With 5430 s left: 5430 / 3600 = 1 hour, and (5430 % 3600) / 60 = 30, shown
                    // as "1 ore e 30 minuti". With 125 s left, hours is 0, so only "2 minuti" is
                    // shown.
                    int diffHours = (int) (diffInSec / (60 * 60));
                    int diffMinutes = (int) ((diffInSec % (60 * 60)) / 60);
                    tv_tempo2.setText(diffHours > 0 ? diffHours + " ore e " + diffMinutes + " minuti" : diffMinutes + " minuti");
                } else {
                    cd.showValue(360, 360, false); // oltre le 24 diventa 0
                    tv_tempo2.setText("0 minuti");
                }
            }
        } else if (duration.getType().equals("fromMidnight")) {
            // A fromMidnight purchase is valid until the end of the calendar day it was made on. A
            // purchase from any other day shows as expired.
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(acquisti.getTimeAsDate());
            cal2.setTime(new Date(System.currentTimeMillis()));

            boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);

            if (sameDay) {
                // HOUR_OF_DAY is set after AM_PM and decides the hour, so cal2 becomes
                // 23:59:59.000 of today.
                cal2.set(Calendar.AM_PM, Calendar.PM);
                cal2.set(Calendar.HOUR_OF_DAY, 23);
                cal2.set(Calendar.MINUTE, 59);
                cal2.set(Calendar.SECOND, 59);
                cal2.set(Calendar.MILLISECOND, 0);

                // The current time is read again because cal2 has just been moved to the end of
                // the day.
                Calendar now = Calendar.getInstance();
                now.setTime(new Date(System.currentTimeMillis()));

                Log.d(S_TAG, "cal1: " + cal1.getTime().toString() + ", cal2: " + cal2.getTime().toString());

                float totalDurationInSec = 86400; // 24 Hours * 60 Minutes * 60 Seconds
                // Measured from now to the end of today, against a fixed 86400 s total, not from
                // the purchase time.
                long diffInSec = TimeUnit.MILLISECONDS.toSeconds(cal2.getTime().getTime() - now.getTime().getTime());
                // Negative only if the clock passes midnight between the two reads of the current
                // time; that case shows as expired.
                if (diffInSec < 0) {
                    cd.showValue(360, 360, false); // oltre le 24 diventa 0
                    tv_tempo2.setText("0 minuti");
                    return;
                }
                // At 18:00:00, 21599 s are left: percentage is about 0.25, the gauge gets about
                // 270, and the text reads "5 ore e 59 minuti".
                float percentage = diffInSec / totalDurationInSec;
                float startAngle = 360 - percentage * 360 + 270;

                Log.d(S_TAG, "diffInSec: " + diffInSec + ", startAngle: " + startAngle + ", percentage: " + percentage);

                cd.showValue(startAngle - 270, 360, false);
                int diffHours = (int) (diffInSec / (60 * 60));
                // Subtracting the whole hours first gives the same minutes as diffInSec % 3600 /
                // 60.
                int diffMinutes = (int) ((diffInSec - (diffHours * 60 * 60)) % (60 * 60) / 60);
                tv_tempo2.setText(diffHours > 0 ? diffHours + " ore e " + diffMinutes + " minuti" : diffMinutes + " minuti");

            } else {
                cd.showValue(360, 360, false); // oltre le 24 diventa 0
                tv_tempo2.setText("0 minuti");

            }
        }

    }

    /**
     * Reads the fragment's serviceItem and acquisti directly and holds no data of its own. It
     * shows one card when serviceItem is set and none otherwise.
     */
    public class MieiAcquistiDetailRecyclerViewAdapter extends RecyclerView.Adapter<MieiAcquistiDetailRecyclerViewAdapter.MieiAcquistiDetailViewHolder> {

        /**
         * Layout of the single card; notifyThatDataSetChanged sets it to the same value before
         * refreshing.
         */
        private int layoutId = R.layout.parcheggi_card_layout;

        MieiAcquistiDetailRecyclerViewAdapter() {
        }

        @Override public MieiAcquistiDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder gets the adapter's listener field. That field is initialized when the
            // adapter is constructed, before any holder is created.
            View v = LayoutInflater.from(getActivity()).inflate(this.layoutId, parent, false);
            return new MieiAcquistiDetailViewHolder(v, listener);
        }

        /**
         * Called only while getItemCount returns 1, so serviceItem is non-null. position is
         * ignored because there is one card.
         */
        @Override public void onBindViewHolder(MieiAcquistiDetailViewHolder holder, int position) {

            if (serviceItem.getZone() != null) {
                if (serviceItem.getZone().getZones() != null) {
                    if (serviceItem.getZone().getZones().size() > 0) {
                        for (int i = 0; i < serviceItem.getZone().getZones().size(); i++) {
                            if (serviceItem.getZone().getZones().get(i).getId() == acquisti.getZoneId()) {
                                // A zone price of 0 shows the dipende_dalla_targa text instead of
                                // an amount.
                                if (serviceItem.getZone().getZones().get(i).getPrice() != 0) {
                                    holder.getTv_price().setText(Utils.doubleToItalianRappresentation(serviceItem.getZone().getZones().get(i).getPrice()) + " " + serviceItem.getCurrency());
                                } else {
                                    holder.getTv_price().setText(getString(R.string.dipende_dalla_targa));
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // The description is the cost message from the database info, not a per-zone value.
            holder.getTv_description().setText(DBHelper.getInstance(getActivity()).getInfo().getCostmsg());
            holder.getTv_title().setText(serviceItem.getDescription());
            holder.getTv_subtitle().setText(getResources().getString(R.string.tv_durata2) + serviceItem.getDuration().getDescription());
            // The star is marked only when the favourite exists. Otherwise the layout's star and a
            // null tag stay, which onClick treats as not a favourite.
            if (isInFavourites(acquisti.getServiceItemId(), acquisti.getZoneId(), acquisti.getZoneText())) {
                holder.getIv_preferiti().setImageResource(R.drawable.star_azure_full);
                holder.getIv_preferiti().setTag(R.string.add_parcheggi_iv_tag_key, Boolean.valueOf(true));
            }

        }

        @Override public int getItemCount() {
            return serviceItem != null ? 1 : 0;
        }

        /**
         * Refreshes the single card after populateView resolves a service item while an adapter is
         * already attached.
         */
        public void notifyThatDataSetChanged() {
            this.layoutId = R.layout.parcheggi_card_layout;
            notifyDataSetChanged();
        }

        /**
         * Binds the card views and routes clicks on the buy button and the star through onClick to
         * the adapter's listener.
         */
        public class MieiAcquistiDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView tv_title;
            private TextView tv_subtitle;
            private TextView tv_description;
            private TextView tv_price;

            private ImageView iv_preferiti;

            private Button b_acquista;

            private IViewHolderClickListener listener;

            public MieiAcquistiDetailViewHolder(View itemView, IViewHolderClickListener listener) {
                super(itemView);

                this.tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                this.tv_subtitle = (TextView) itemView.findViewById(R.id.tv_subtitle);
                this.tv_description = (TextView) itemView.findViewById(R.id.tv_description);
                this.tv_price = (TextView) itemView.findViewById(R.id.tv_price2);

                this.iv_preferiti = (ImageView) itemView.findViewById(R.id.iv_preferiti);

                this.b_acquista = (Button) itemView.findViewById(R.id.b_acquista);

                this.listener = listener;

                // Looked up by id rather than kept in a field, and only hidden when the layout
                // contains it.
                if (itemView.findViewById(R.id.ll_zone) != null) {
                    itemView.findViewById(R.id.ll_zone).setVisibility(View.GONE);
                }

                b_acquista.setOnClickListener(this);

                iv_preferiti.setOnClickListener(this);

            }

            /**
             * A star click flips its Boolean tag, with null counting as false, swaps the image,
             * and saves the new state with putFavouriteService, keyed by service item id, zone id
             * and zone text. Clicks on either view are then passed to the listener, which acts
             * only on the buy button.
             */
            @Override public void onClick(View v) {
                if (v.getId() == R.id.iv_preferiti) {
                    if (iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key) == null) {
                        iv_preferiti.setImageResource(R.drawable.star_azure_full);
                        iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, Boolean.valueOf(true));

                    } else {

                        // The tag is a Boolean here, because this method and onBindViewHolder are
                        // the only places that set it.
                        if ((boolean) iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key)) {
                            iv_preferiti.setImageResource(R.drawable.star_azure);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, Boolean.valueOf(false));

                        } else {
                            iv_preferiti.setImageResource(R.drawable.star_azure_full);
                            iv_preferiti.setTag(R.string.add_parcheggi_iv_tag_key, Boolean.valueOf(true));
                        }

                    }

                    DBHelper.getInstance(getActivity()).putFavouriteService(serviceItem.getId().intValue(), (int) acquisti.getZoneId(), acquisti.getZoneText(), (Boolean) iv_preferiti.getTag(R.string.add_parcheggi_iv_tag_key));

                }

                // getAdapterPosition may be NO_POSITION while a layout is pending; the listener
                // below does not use the position.
                listener.onItemClick(getAdapterPosition(), v);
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

        /**
         * Buy flow: SEND_SMS is checked first, then READ_SMS. Each is requested through
         * MainActivity.requestPermission only when missing, and sendSms runs only after both are
         * granted. A denial at either step ends the flow with nothing sent and no message.
         */
        private IViewHolderClickListener listener = new IViewHolderClickListener() {

            @Override public void onItemClick(int position, View v) {

                if (v.getId() == R.id.b_acquista) {

                    boolean havePermission = PermissionUtils.isPermissionGranted((AppCompatActivity) getActivity(), Manifest.permission.SEND_SMS);
                    if (!havePermission) {
                        MainActivity.requestPermission((AppCompatActivity) getActivity(), Manifest.permission.SEND_SMS, Constants.SEND_SMS_REQUEST_CODE, -1, new IRequestPermissionCommunication() {
                            @Override
                            public void onRequestPermissionsResult(int requestCode, @NonNull String permission, @NonNull int grantResult, int fragmentState) {
                                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                    boolean havePermission = PermissionUtils.isPermissionGranted((AppCompatActivity) getActivity(), Manifest.permission.READ_SMS);
                                    if (!havePermission) {
                                        // READ_SMS is requested only after SEND_SMS was granted,
                                        // and its callback sends only on grant.
                                        MainActivity.requestPermission((AppCompatActivity) getActivity(), Manifest.permission.READ_SMS, Constants.READ_SMS_REQUEST_CODE, -1, new IRequestPermissionCommunication() {
                                            @Override
                                            public void onRequestPermissionsResult(int requestCode, @NonNull String permission, @NonNull int grantResult, int fragmentState) {
                                                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                                        sendSms();
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        sendSms();
                                    }
                                }
                            }
                        });
                    } else {
                        sendSms();
                    }

                }
            }

            // Looks up the service through DBHelper and sends for the purchase's zone. For a
            // matching zone whose SMS text and the service's SMS number are both non-empty, the
            // body comes from Utils.buildSmsText with the zone text template, the plate and the
            // purchase's zone text, and a null body cancels sending. Otherwise a toast reports
            // missing SMS data. With no matching zone, or no SMS number, the single-variable-zone
            // send below is tried.
            void sendSms() {
                Service service = DBHelper.getInstance(getActivity()).getServiceForId(serviceItem.getService().intValue());
                if (service.getSms() != null) {
                    if (serviceItem.getZone() != null) {
                        if (serviceItem.getZone().getZones() != null) {
                            if (serviceItem.getZone().getZones().size() > 0) {
                                for (int i = 0; i < serviceItem.getZone().getZones().size(); i++) {
                                    if (serviceItem.getZone().getZones().get(i).getId() == acquisti.getZoneId()) {
                                        // An empty SMS text on either side shows the no-data toast
                                        // instead of sending.
                                        if (!(serviceItem.getZone().getZones().get(i).getSmstext().isEmpty() || service.getSms().isEmpty())) {
                                            String toSend = Utils.buildSmsText(serviceItem.getZone().getZones().get(i).getSmstext(), acquisti.getTarga(), acquisti.getZoneText());
                                            Log.d(S_TAG, "Utils.buildSmsText " + toSend);
                                            if (toSend == null) {
                                                return;
                                            }
                                            // Besides the service's SMS number, sender and body,
                                            // Utils.sendSms also gets this purchase's plate, its
                                            // description, the service item id, the zone id and
                                            // the zone text.
                                            Utils.sendSms(getActivity(), service.getSms(), service.getSender(), toSend, acquisti.getTarga(), acquisti.getTargaDesc(), serviceItem.getId().intValue(), serviceItem.getZone().getZones().get(i).getId().intValue(), acquisti.getZoneText(), 1000);
                                            return;
                                        } else {
                                            Toast.makeText(getActivity(), getString(R.string.alert_message_no_dati_sms), Toast.LENGTH_SHORT).show();
                                        }

                                        // After the toast nothing is sent, not even by the
                                        // single-variable-zone send below.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                // a single variable zone sends the zone text itself
                if (serviceItem.getZone() != null) {
                    if (serviceItem.getZone().getZones() != null) {
                        // Zone lists of any other size or type send nothing here, and no toast is
                        // shown.
                        if (serviceItem.getZone().getZones().size() == 1 && serviceItem.getZone().getTypez().equals("V")) {
                            Utils.sendSms(getActivity(), service.getSms(), service.getSender(), acquisti.getZoneText(), null, null, serviceItem.getId().intValue(), serviceItem.getZone().getZones().get(0).getId().intValue(), acquisti.getZoneText(), 1000);
                        }
                    }
                }
            }

            // Long clicks are not handled.
            @Override public void onItemLongClick(int position, View v) {

            }

        };

        /**
         * Narrows the Long ids to int for the DBHelper lookup; a null id throws on unboxing.
         */
        private boolean isInFavourites(Long serviceItemId, Long zoneId, String zoneText) {
            return DBHelper.getInstance(getActivity()).isInFavourite(serviceItemId.intValue(), zoneId.intValue(), zoneText);
        }

    }

}
