/*
 * Shows one saved parking-with-recharge zone and lets the user buy it by SMS or mark it as a
 * favourite. setArguments stores the item and zone ids. onViewCreated then loads the stored
 * service, fills the card with zone name, price and duration, and wires the buy, favourite and
 * header buttons. The click handlers read the shared mService, serviceItemId and zoneId. sendSms
 * finds the zone again and builds the SMS text, then a stored preference decides the path: the app
 * sends it after a confirmation alert, or the system SMS app is opened. onResume registers a
 * service-change listener under the class name, and onPause removes it.
 */
package it.h3g.mobileticketing.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.ixretro.model.welcomeapp.Service;
import it.ixretro.model.welcomeapp.ServiceItem;
import it.ixretro.model.welcomeapp.Zone;
import it.h3g.mobileticketing.GoQuickApplication;
import it.h3g.mobileticketing.MyFirebaseAnalytics;
import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.contentmanager.TargheContentManager;
import it.h3g.mobileticketing.contentmanager.observables.IServicesContentManagerObservable;
import it.h3g.mobileticketing.contentmanager.observables.ITargheContentManagerObservable;
import it.h3g.mobileticketing.interfaces.IAlertListener;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.Utils;

public class PreferitiSostaConRicaricaSelectedFragment extends Fragment {

    /**
     * Log tag, used only by setArguments.
     */
    private static String S_TAG = "PreferitiSostaSelFragm";

    /**
     * Filled from the "title" argument but only logged. onResume shows a fixed title string
     * instead.
     */
    private String title;
    /**
     * Id of the chosen service item. It stays null when the "serviceItemId" argument is missing or
     * is -1.
     */
    private Long serviceItemId;
    /**
     * Id of the chosen zone inside that item. It stays null when the "zoneId" argument is missing
     * or is -1.
     */
    private Long zoneId;

    /**
     * Loaded in onViewCreated, then read by both click handlers, by sendSms and by
     * setHeaderImageViews.
     */
    private Service mService;

    /**
     * Registered in onResume and removed in onPause. Its callback ignores the change text.
     */
    private IServicesContentManagerObservable serviceListener;
    private ITargheContentManagerObservable listenerTarghe;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sosta_con_ricarica_fragment_layout,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every handler below reads mService, which is null when the service is not stored; each
        // checks it for null.
        mService = ServicesContentManager.getServiceDuferco(getActivity());

        serviceListener = new IServicesContentManagerObservable() {
            @Override
            public void onContentChange(@Nullable String text) {
            }
        };

        listenerTarghe = new ITargheContentManagerObservable() {
            @Override
            public void onContentChange(@Nullable String text) {
            }
        };

        View v = view.findViewById(R.id.sosta_con_ricarica_card_layout);

        TextView tvDesc = (TextView) v.findViewById(R.id.tv_description);
        // The description comes from the database info record's cost message, not from the
        // service.
        String desc = DBHelper.getInstance(getActivity()).getInfo().getCostmsg();
        tvDesc.setText( desc );

        //trovo l'item selezionato e la sua zona
        for (int p = 0; mService != null && p < mService.getItems().size(); p++) {
            // Long.equals(null) is false, so with no item id argument no item matches and none of
            // the card texts below are set.
            if(mService.getItems().get(p).getId().equals(serviceItemId)) {
                if (mService.getItems().get(p).getZone()!=null && mService.getItems().get(p).getZone().getZones()!=null) {
                    // The zone whose id equals zoneId supplies title and price. If no zone
                    // matches, title and price stay unset, but the duration below is still
                    // written.
                    for (int q = 0; q < mService.getItems().get(p).getZone().getZones().size(); q++) {
                        if (mService.getItems().get(p).getZone().getZones().get(q).getId().equals(zoneId)) {
                            //titolo
                            TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
                            tvTitle.setText(mService.getItems().get(p).getZone().getZones().get(q).getName());
                            //prezzo

                            TextView tvPrice = (TextView) v.findViewById(R.id.tv_price2);
                            // The price shows as the formatted amount, one space, then the item's
                            // currency string.
                            String priceStr = Utils.doubleToItalianRappresentation(mService.getItems().get(p).getZone().getZones().get(q).getPrice().doubleValue())+" "+mService.getItems().get(p).getCurrency();
                            tvPrice.setText(priceStr);
                            break;
                        }
                    }
                }
                //durata
                TextView tvDurata = (TextView) v.findViewById(R.id.tv_subtitle);
                // The duration description is appended straight after the tv_durata2 string, with
                // no separator added here.
                String durata = getResources().getString(R.string.tv_durata2) + mService.getItems().get(p).getDuration().getDescription();
                tvDurata.setText(durata);
                break;
            }
        }

        // Hides the search row and its separator, since this screen shows one preselected zone.
        view.findViewById(R.id.rl_cerca).setVisibility(View.GONE);
        view.findViewById(R.id.v_separator2).setVisibility(View.GONE);

        // These card fields are made visible whether or not the loops above filled them.
        v.findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
        v.findViewById(R.id.tv_price).setVisibility(View.VISIBLE);
        v.findViewById(R.id.tv_price2).setVisibility(View.VISIBLE);
        v.findViewById(R.id.tv_subtitle).setVisibility(View.VISIBLE);

        v.findViewById(R.id.iv_preferiti).setVisibility(View.VISIBLE);

        // The buy button only checks that mService has an item with serviceItemId. sendSms then
        // searches again, by zoneId.
        v.findViewById(R.id.b_acquista).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mService==null){
                    Toast.makeText(getActivity(),getString(R.string.alert_message_no_dati_sms),Toast.LENGTH_SHORT).show();
                    return;
                }
                ServiceItem si = null;
                for (int i = 0; i < mService.getItems().size(); i++) {
                    if(serviceItemId != null && serviceItemId.equals(mService.getItems().get(i).getId())) {
                        si = mService.getItems().get(i);
                        break;
                    }
                }
                if(si==null){
                    Toast.makeText(getActivity(),getString(R.string.alert_message_no_dati_sms),Toast.LENGTH_SHORT).show();
                    return;
                }
                sendSms();
            }
        });

        v.findViewById(R.id.iv_preferiti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the current favourite state as a Boolean. It is set from
                // isInFavourites before onViewCreated returns.
                Boolean tag = (Boolean) v.getTag(R.string.add_parcheggi_iv_tag_key);
                // True means the zone is a favourite now, so the icon switches to the empty star
                // and the tag to false. Otherwise it switches to the full star and true.
                if(tag){
                    ((ImageView)v).setImageResource(R.drawable.star_light_green);
                    v.setTag(R.string.add_parcheggi_iv_tag_key,false);
                }
                else{
                    ((ImageView)v).setImageResource(R.drawable.star_light_green_full);
                    v.setTag(R.string.add_parcheggi_iv_tag_key,true);
                }
                ServiceItem si = null;
                for (int i = 0; mService != null && i < mService.getItems().size(); i++) {
                    if(serviceItemId != null && serviceItemId.equals(mService.getItems().get(i).getId())) {
                        si = mService.getItems().get(i);
                        break;
                    }
                }


                // The new state is read back from the tag just flipped above. If no item matches,
                // the favourite's own item id is stored, as the icon shows.
                DBHelper.getInstance(getActivity()).putFavouriteService((si != null ? si.getId() : serviceItemId).intValue(),zoneId.intValue(),null,(Boolean) v.getTag(R.string.add_parcheggi_iv_tag_key));
            }
        });

        // The initial star and tag come from the database, so the toggle starts from the stored
        // state.
        if (isInFavourites(serviceItemId,zoneId)) {
            ((ImageView) v.findViewById(R.id.iv_preferiti)).setImageResource(R.drawable.star_light_green_full);
            v.findViewById(R.id.iv_preferiti).setTag(R.string.add_parcheggi_iv_tag_key, true);
        } else {
            ((ImageView) v.findViewById(R.id.iv_preferiti)).setImageResource(R.drawable.star_light_green);
            v.findViewById(R.id.iv_preferiti).setTag(R.string.add_parcheggi_iv_tag_key, false);
        }


        // The header icons depend on mService and are left untouched when it is null.
        setHeaderImageViews(view);
    }

    void sendSms(){
        if (mService==null){
            Toast.makeText(getActivity(),getString(R.string.alert_message_no_dati_sms),Toast.LENGTH_SHORT).show();
            return;
        }
        ServiceItem si = null;
        // -1 means no zone was found yet. It is only read once si is set, and the same match that
        // sets si also sets this.
        long zoneIdFound = -1;
        String smstxt = "";
        String zone_text = null;

        // The search is by zone id across all items, not by serviceItemId. The break exits only
        // the inner loop, so if a zone id occurs in several items, the last match wins. Items
        // without zones are skipped.
        for (int i = 0; i < mService.getItems().size(); i++) {
            if (mService.getItems().get(i).getZone() == null || mService.getItems().get(i).getZone().getZones() == null)
                continue;
            for (int j = 0; j < mService.getItems().get(i).getZone().getZones().size(); j++) {
                if(mService.getItems().get(i).getZone().getZones().get(j).getId().equals(zoneId)) {
                    si = mService.getItems().get(i);
                    zoneIdFound = mService.getItems().get(i).getZone().getZones().get(j).getId();
                    zone_text = si.getZone().getZones().get(j).getName();
                    smstxt = Utils.buildSmsText(si.getZone().getZones().get(j).getSmstext(), null, zone_text);
                    break;
                }
            }
        }
        if(si==null){
            Toast.makeText(getActivity(),getString(R.string.alert_message_no_dati_sms),Toast.LENGTH_SHORT).show();
            return;
        }

        // Copied into finals so the alert listener below can capture them.
        final String finalTextToSend = smstxt;
        final ServiceItem finalSi = si;

        final long finalZoneId = zoneIdFound;
        final String finalZone_text = zone_text;

        // The confirmation text puts the service's SMS number and the message text into the
        // msg_alert_acquisto format.
        String alertBody = String.format(getString(R.string.msg_alert_acquisto),mService.getSms(),smstxt);
        SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.app_name),Context.MODE_PRIVATE);
        // The "manage_sms" flag in the app-named preferences chooses the path. True sends the SMS
        // from the app after a confirmation. False or missing opens the system SMS app with number
        // and body filled in, with no alert.
        boolean manageSms = preferences.getBoolean("manage_sms",false);
        if(manageSms) {
            Utils.showAlert(getActivity(), getString(R.string.app_name), alertBody, R.string.alert_yes, R.string.alert_no, new IAlertListener() {
                @Override
                public void onResult(int result) {
                    // Only a result above zero sends. If sending fails, nothing is shown to the
                    // user.
                    if (result > 0) {
                        // Sends to the service number with its sender, the built text, the item id
                        // and the zone id cast to int.
                        boolean success = Utils.sendSms(getActivity(), mService.getSms(), mService.getSender(), finalTextToSend, null, null,finalSi.getId().intValue(), (int) finalZoneId,null,1000);
                        if (success) {

                            // The analytics event always uses the first item's description, not
                            // finalSi. Recharging takes no plate, so none is logged.
                            MyFirebaseAnalytics.getInstance(getActivity()).logEvent("buy_ticket_android",mService.getType(),mService.getCity(),mService.getName(),mService.getItems().get(0).getDescription(),finalZone_text,"","ok");

                            // Confirmation with a single OK button (-1 for the second one). Its
                            // result is ignored.
                            Utils.showAlert(getActivity(), null, getString(R.string.alert_message_sms_sent), R.string.alert_ok, -1, new IAlertListener() {
                                @Override
                                public void onResult(int result) {
                                }
                            });
                        }
                    }
                }
            });
        }
            else {
                // An "sms:" URI with the service number. The text goes in the "sms_body" extra,
                // which the SMS app reads to fill in the message.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + mService.getSms()));
                sendIntent.putExtra("sms_body", smstxt);
                startActivity(sendIntent);
            }

    }

    /**
     * Handles web, email, info and telephone the same way. A non-empty value becomes the icon's
     * tag and gets the shared headerClickListener. A null or empty value hides the icon.
     */
    private void setHeaderImageViews(View v) {

        if(mService == null)
            return;

        if(mService.getWeb() != null && !mService.getWeb().isEmpty()) {
            v.findViewById(R.id.iv_sito).setTag(mService.getWeb());
            v.findViewById(R.id.iv_sito).setOnClickListener(headerClickListener);
        } else {
            v.findViewById(R.id.iv_sito).setVisibility(View.GONE);
        }

        if(mService.getEmail() != null && !mService.getEmail().isEmpty()) {
            v.findViewById(R.id.iv_mail).setTag(mService.getEmail());
            v.findViewById(R.id.iv_mail).setOnClickListener(headerClickListener);
        } else {
            v.findViewById(R.id.iv_mail).setVisibility(View.GONE);
        }

        if(mService.getInfo() != null && !mService.getInfo().isEmpty()) {
            v.findViewById(R.id.iv_info).setTag(mService.getInfo());
            v.findViewById(R.id.iv_info).setOnClickListener(headerClickListener);
        } else {
            v.findViewById(R.id.iv_info).setVisibility(View.GONE);
        }

        if(mService.getTelephone() != null && !mService.getTelephone().isEmpty()) {
            v.findViewById(R.id.iv_telefono).setTag(mService.getTelephone());
            v.findViewById(R.id.iv_telefono).setOnClickListener(headerClickListener);
        } else {
            v.findViewById(R.id.iv_telefono).setVisibility(View.GONE);
        }

    }

    /**
     * Favourites are keyed by item id and zone id as ints, with null as the third key. Both ids
     * are unboxed here.
     */
    private boolean isInFavourites(Long serviceItemId, Long zoneId) {
        return DBHelper.getInstance(getActivity()).isInFavourite(serviceItemId.intValue(),zoneId.intValue(),null);
    }

    /**
     * Picks the action by view id and uses the tag set in setHeaderImageViews as the target. Info
     * and web open a web fragment from Utils.buildAssetUrl, mail starts an email and telephone
     * opens the dialer. A null tag shows the matching toast.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_info:
                    if(view.getTag() == null) {
                        Toast.makeText(getActivity(),getString(R.string.toast_message_info_absent),Toast.LENGTH_SHORT).show();
                    } else {
                        GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(Utils.buildAssetUrl(getActivity(),(String) view.getTag()),null);
                    }
                    break;

                case R.id.iv_sito:
                    if(view.getTag() == null) {
                        Toast.makeText(getActivity(),getString(R.string.toast_message_sito_absent),Toast.LENGTH_SHORT).show();
                    } else {
                        GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(Utils.buildAssetUrl(getActivity(),(String) view.getTag()),null);
                    }
                    break;

                case R.id.iv_mail:
                    if(view.getTag() == null) {
                        Toast.makeText(getActivity(),getString(R.string.toast_message_mail_absent),Toast.LENGTH_SHORT).show();
                    } else {
                        Utils.sendEmail(getActivity(),(String) view.getTag());
                    }
                    break;

                case R.id.iv_telefono:
                    if(view.getTag() == null) {
                        Toast.makeText(getActivity(),getString(R.string.toast_message_telephone_absent),Toast.LENGTH_SHORT).show();
                    } else {
                        Utils.openDialer(getActivity(),(String) view.getTag());
                    }
                    break;
            }
        }
    };

    /**
     * getLong is read with a default of -1, so a missing id, or one stored as -1, leaves the field
     * unchanged.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        if(args != null) {
            String title = args.getString("title", null);
            Long itemId = args.getLong("serviceItemId", -1);
            Long serviceId = args.getLong("serviceId", -1);
            Long zoneId = args.getLong("zoneId", -1);

            if(title != null)
                this.title = title;

            // itemId is a boxed Long compared with the int -1, so it is unboxed and compared by
            // number, not by reference.
            if(itemId != -1)
                this.serviceItemId = itemId;

            if(zoneId != -1)
                this.zoneId = zoneId;

            Log.d(S_TAG,"setArguments: title "+this.title+", serviceItemId "+this.serviceItemId+", zoneId "+this.zoneId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes a fixed string into the action bar's custom title view and shows the back arrow.
        // This casts the host to AppCompatActivity and uses its custom action bar view.
        TextView tvTitle = (TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.sosta_con_ricarica_title));

        // Keyed by the class's simple name. onPause removes it with the same key.
        ServicesContentManager.addListener(PreferitiSostaConRicaricaSelectedFragment.class.getSimpleName(), serviceListener);

        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        ServicesContentManager.removeListener(PreferitiSostaConRicaricaSelectedFragment.class.getSimpleName());
    }

}
