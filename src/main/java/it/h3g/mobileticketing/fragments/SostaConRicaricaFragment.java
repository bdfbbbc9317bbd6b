/*
 * Runs a screen where the user types or picks a zone name and buys a ticket for that zone by SMS.
 * Once the view exists, setReferences loads one Service, wires the input and card listeners, fills
 * the header icons, may schedule a one-time tutorial, and fills the suggestion list. The card's
 * tv_title text and visibility act as shared state: setCardView writes them, the buy button checks
 * the visibility, and sendSms matches zone names against the text. A purchase goes from the buy
 * button through an optional data sync to buyService and then sendSms. Depending on the
 * "manage_sms" preference, sendSms either confirms and sends through Utils.sendSms or opens the
 * messaging app prefilled.
 */
package it.h3g.mobileticketing.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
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
import it.h3g.mobileticketing.contentmanager.observables.IServicesContentManagerObservable;
import it.h3g.mobileticketing.interfaces.IAlertListener;
import it.h3g.mobileticketing.network.DownloadDataManager;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class SostaConRicaricaFragment extends Fragment {
    /**
     * The log tag is the first 20 characters of the simple class name: "SostaConRicaricaFragment"
     * has 24, so the tag is "SostaConRicaricaFrag".
     */
    private static final String S_TAG = SostaConRicaricaFragment.class.getSimpleName().substring(0, 20);
    private IServicesContentManagerObservable serviceListener;
    /**
     * Root of the card layout; its children hold the selected zone's title, price, duration and
     * favourite star.
     */
    private View card;
    /**
     * Loaded in setReferences; every listener and helper below reads its items and their zones.
     */
    private Service mService;

    /**
     * Input whose current text is matched exactly against zone names to pick the zone shown on the
     * card.
     */
    private AutoCompleteTextView actv;
    /**
     * Filled by setArguments from the "title" argument when that key is present.
     */
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.sosta_con_ricarica_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Everything that needs view lookups starts here, so it runs again each time the view is
        // recreated.
        setReferences(view);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // A null bundle or a missing or null "title" leaves any earlier title in place.
        if (args != null) {
            String title = args.getString("title", null);
            if (title != null) {
                this.title = title;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume rewrites the action bar title and shows the back icon. The host must be an
        // AppCompatActivity whose action bar has a custom view containing tv_title and iv_back, or
        // the cast or lookups fail.
        TextView tv = (TextView) (((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView()).findViewById(R.id.tv_title);
        tv.setText(getString(R.string.sosta_con_ricarica_title));
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }

    /**
     * Binds the views, loads the service and installs every listener. Header icons come before the
     * tutorial check, and suggestions are set last once mService is known.
     */
    private void setReferences(View view) {
        actv = (AutoCompleteTextView) view.findViewById(R.id.actv);

        card = view.findViewById(R.id.sosta_con_ricarica_card_layout);

        ((TextView) card.findViewById(R.id.tv_description)).setText(DBHelper.getInstance(getActivity()).getInfo().getCostmsg());

        // setSuggestions reloads the service only if this call returned null.
        mService = ServicesContentManager.getServiceDuferco(getActivity());

        // Every listener ignores the position argument and calls setCardView, which re-reads the
        // typed text. Picking from the list and typing a full name therefore give the same card.
        actv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(S_TAG, "onItemSelected");
                setCardView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d(S_TAG, "onNothingSelected");
                setCardView();
            }
        });

        actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(S_TAG, "onItemClick");
                setCardView();
            }
        });

        actv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an empty text triggers a refresh here. Partial typing leaves the card as it
                // was until a suggestion is picked.
                if (s == null || s.length() == 0) {
                    setCardView();
                }
            }
        });

        // A GONE tv_title means setCardView found no zone for the typed text, so the user is told
        // to choose one first. Each branch that does not go on to buy sets the button clickable
        // again.
        card.findViewById(R.id.b_acquista).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (card.findViewById(R.id.tv_title).getVisibility() == View.GONE) {
                    Utils.showAlert(getActivity(), getString(R.string.alert_title_no_stallo), getString(R.string.alert_message_no_stallo));
                    if (v instanceof Button) {
                        ((Button) v).setClickable(true);
                    }
                } else {
                    try {
                        // Availability is judged on the first item and its first zone only: an
                        // empty smstext there means no ticket can be sold. Any exception, for
                        // example from an empty list, ends in the catch, which just re-enables the
                        // button.
                        ServiceItem serviceItem = ServicesContentManager.getServiceItemForId(getActivity(), mService.getItems().get(0).getId());

                        if (serviceItem != null && serviceItem.getZone().getZones().get(0).getSmstext().equalsIgnoreCase("")) {
                            Utils.showAlert(getActivity(), null,
                                    getString(R.string.alert_message_biglietto_non_disponibile),
                                    R.string.alert_ok, -1, new IAlertListener() {
                                        @Override
                                        public void onResult(int result) {
                                            ((Button) v).setClickable(true);
                                        }
                                    });
                        } else if (((GoQuickApplication) getActivity().getApplicationContext()).isDataUpdated()) {
                            buyService(v);
                        } else {
                            Utils.showAlert(getActivity(), getString(R.string.alert_title_update_required), getString(R.string.alert_message_update_required), R.string.alert_yes, R.string.alert_no, new IAlertListener() {
                                @Override
                                public void onResult(int result) {
                                    if (result > 0) {
                                        // Position 0 matches the first item checked above.
                                        // syncData re-reads that item after downloading and then
                                        // calls buyService.
                                        syncData(mService, 0, v);
                                    } else {
                                        ((Button) v).setClickable(true);
                                    }
                                }
                            });

                        }
                    } catch (Exception e) {
                        ((Button) v).setClickable(true);
                    }
                }
            }
        });

        // Toggles the star icon and the boolean tag, then saves the new state for the zone whose
        // id setCardView stored in zone_id_tag. setCardView sets both tags whenever it shows the
        // star.
        card.findViewById(R.id.iv_preferiti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((boolean) v.getTag(R.string.add_parcheggi_iv_tag_key)) {
                    ((ImageView) v).setImageResource(R.drawable.star_light_green);
                    v.setTag(R.string.add_parcheggi_iv_tag_key, false);
                } else {
                    ((ImageView) v).setImageResource(R.drawable.star_light_green_full);
                    v.setTag(R.string.add_parcheggi_iv_tag_key, true);
                }

                ServiceItem si = null;

                // The break leaves only the inner loop, so the scan goes on through later items.
                // If items A and B both contain zone 7, si ends as B.
                for (int itemIndex = 0; itemIndex < mService.getItems().size(); itemIndex++) {
                    for (int zoneIndex = 0; zoneIndex < mService.getItems().get(itemIndex).getZone().getZones().size(); zoneIndex++) {
                        if (mService.getItems().get(itemIndex).getZone().getZones().get(zoneIndex).getId() == (long) v.getTag(R.string.zone_id_tag)) {
                            si = mService.getItems().get(itemIndex);
                            break;
                        }
                    }
                }

                if (si != null) {
                    // Item and zone ids are narrowed to int, and the new favourite state is passed
                    // as the last argument.
                    DBHelper.getInstance(getActivity()).putFavouriteService(si.getId().intValue(), ((Long) v.getTag(R.string.zone_id_tag)).intValue(), null, (boolean) v.getTag(R.string.add_parcheggi_iv_tag_key));
                }
            }
        });

        // Header icons are set up before the tutorial check, which reads the same info field.
        setHeaderImageViews(view);

        // The tutorial opens at most once per service id: only with non-empty info, only when not
        // yet marked shown, and only while a connection is up. The flag is set before the delay,
        // so a view recreated within 350 ms schedules nothing, and a fragment detached in that
        // window still counts as shown.
        if (mService.getInfo() != null && !mService.getInfo().isEmpty() && !ServicesContentManager.isTutorialShown(getActivity(), mService.getId()) && Utils.connectionStatus(getActivity())) {
            ServicesContentManager.setIsTutorialShown(getActivity(), mService.getId(), true);
            // Copied to a final local so the anonymous TimerTask can read it.
            final String info = mService.getInfo();
            // The timer fires on a background thread, so showing the tutorial fragment has to be
            // posted back to the UI thread. The delay is 350 ms. If the fragment is detached by then,
            // there is no activity and the tutorial is not opened. The timer is cancelled so its
            // thread ends.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    Activity activity = getActivity();
                    if (activity == null)
                        return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTutorial(info);
                        }
                    });
                }
            }, 350);
        }

        // Needs mService, which the lines above have already loaded.
        setSuggestions();
    }

    /**
     * Shows a progress dialog, hands the service, item position and button to DownloadDataManager
     * with a listener, then starts the download. The listener gets the same three values back and
     * either continues to buyService or reports the failure and re-enables the button.
     */
    void syncData(final Service service, final int position, final View view) {
        ProgressDialog progressDialog = null;
        // The progress dialog is best effort. If it cannot be shown, the download still runs, and
        // finalProgressDialog may be null; the dismiss in the callback is wrapped in a try for that
        // case.
        try {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Download dati aggiornati in corso...");
            progressDialog.show();
        } catch (Exception e) {
        }

        // A final copy lets the anonymous listener reach the dialog, which may be null.
        final ProgressDialog finalProgressDialog = progressDialog;
        DownloadDataManager manager = DownloadDataManager.getInstance(getActivity());
        manager.setService(service);
        manager.setPosition(position);
        manager.setView(view);
        manager.setDownloadDataManagerListener(new DownloadDataManager.DownloadDataManagerListener() {

            @Override
            public void onCompleted(boolean result, Service service, int position,
                                    View view) {

                try {
                    finalProgressDialog.dismiss();
                } catch (Exception e) {
                }

                // After a successful download the item at position is looked up again in the new
                // data. A null result or an exception means it no longer exists, and the purchase
                // stops.
                if (result) {
                    ServiceItem serviceItem = null;
                    try {
                        serviceItem = ServicesContentManager.getServiceItemForId(getActivity(), service.getItems().get(position).getId());
                    } catch (Exception e) {
                    }

                    if (serviceItem == null) {
                        Utils.showAlert(getActivity(), "Dati scaricati", "Dati scaricati servizio non più disponibile");
                        if (view instanceof Button) {
                            ((Button) view).setClickable(true);
                        }
                        return;
                    } else {
                        // The data is now current, so the purchase goes on with the same button.
                        buyService(view);
                    }
                } else {
                    // A failed download leaves the purchase unstarted and only re-enables the
                    // button.
                    Utils.showAlert(getActivity(), getActivity().getString(R.string.alert_title_no_data_updated), getActivity().getString(R.string.alert_message_no_data_updated));
                    if (view instanceof Button) {
                        ((Button) view).setClickable(true);
                    }
                }
            }
        });
        // Started only after every setter, so the listener and parameters are in place before any
        // callback.
        manager.syncData();
    }


    /**
     * With no service loaded, the user gets a toast and the button is enabled again. Otherwise
     * sendSms builds and sends the message.
     */
    void buyService(final View v) {
        if (mService == null) {
            Toast.makeText(getActivity(), getString(R.string.alert_message_no_dati_sms), Toast.LENGTH_SHORT).show();
            if (v instanceof Button) {
                ((Button) v).setClickable(true);
            }
            return;
        } else {
            sendSms(v);
        }
    }

    /**
     * Finds the zone whose name equals the card title and builds the SMS body from that zone's
     * smstext template. Then it either asks for confirmation and sends in-app, or opens the
     * messaging app.
     */
    void sendSms(final View v) {
        int si = -1;
        int zi = -1;
        long id = -1;
        String textToSend = "";

        for (int i = 0; i < mService.getItems().size(); i++) {

            for (int j = 0; j < mService.getItems().get(i).getZone().getZones().size(); j++) {

                // The card title was written by setCardView from the zone name, so a shown card
                // normally matches here. The break exits only the inner loop, so a later item with
                // the same zone name overwrites si, zi, id and the text.
                if (mService.getItems().get(i).getZone().getZones().get(j).getName().equals(((TextView) card.findViewById(R.id.tv_title)).getText())) {
                    si = i;
                    zi = j;
                    id = mService.getItems().get(i).getZone().getZones().get(j).getId();
                    // The zone name is passed as the third argument of Utils.buildSmsText together
                    // with the zone's smstext template.
                    String plate = mService.getItems().get(si).getZone().getZones().get(zi).getName();
                    textToSend = Utils.buildSmsText(mService.getItems().get(si).getZone().getZones().get(zi).getSmstext(),
                            null, plate);
                    break;
                }
            }
        }

        // si still -1 means no zone matched the title, so nothing is sent.
        if (si == -1) {
            // id zona da inviare nel messaggio sms non trovato
            Toast.makeText(getActivity(), getString(R.string.alert_message_no_dati_sms), Toast.LENGTH_SHORT).show();
            return;
        }

        final String finalTextToSend = textToSend;
        // The confirmation text is the msg_alert_acquisto format filled with the service's SMS
        // number and the body to send.
        String text = String.format(getString(R.string.msg_alert_acquisto), mService.getSms(), textToSend);

        SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        // The "manage_sms" preference defaults to false. True asks for confirmation and sends from
        // inside the app; false hands the message to the system's SMS app.
        if (preferences.getBoolean("manage_sms", false)) {
            final ServiceItem finalSi = mService.getItems().get(si);
            // Final copies so the alert listener can pass the item and zone ids after this method
            // has returned.
            final long finalId = id;
            Utils.showAlert(getActivity(), getString(R.string.app_name), text, R.string.alert_yes, R.string.alert_no, new IAlertListener() {

                @Override
                public void onResult(int optionSelected) {
                    // A positive result means the user chose yes. Any other value only re-enables
                    // the button.
                    if (optionSelected > 0) {
                        // sending message....
                        boolean result = Utils.sendSms(getActivity(), mService.getSms(), mService.getSender(), finalTextToSend,
                                null, null, finalSi.getId().intValue(), (int) finalId, null, 1000);
                        if (v instanceof Button) {
                            ((Button) v).setClickable(true);
                        }
                        if (result) {
                            // The purchase is logged only when Utils.sendSms reports success,
                            // using the first item's description whatever zone was bought.
                            MyFirebaseAnalytics.getInstance(getActivity()).logEvent(
                                    "buy_ticket_android",
                                    mService.getType(),
                                    mService.getCity(),
                                    mService.getName(),
                                    mService.getItems().get(0).getDescription(),
                                    "",
                                    "",
                                    "ok"
                            );

                            // The listener of the confirmation alert does nothing; the alert only
                            // informs the user.
                            Utils.showAlert(getActivity(), null, getString(R.string.alert_message_sms_sent), R.string.alert_ok, -1, new IAlertListener() {
                                @Override
                                public void onResult(int result) {
                                }
                            });
                        }

                    } else {
                        if (v instanceof Button) {
                            ((Button) v).setClickable(true);
                        }
                    }
                }
            });
        } else {
            // The button is re-enabled before leaving the app, since no callback follows the
            // intent.
            if (v instanceof Button) {
                ((Button) v).setClickable(true);
            }
            // An "sms:" URI with the "sms_body" extra opens the messaging app with the number and
            // text filled in for the user to send.
            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + mService.getSms()));
            smsIntent.putExtra("sms_body", textToSend);
            startActivity(smsIntent);
        }
    }

    /**
     * With non-empty text, every item's zones are scanned for a case-sensitive exact name match.
     * The first match fills and shows the card and returns. No match hides every field and resets
     * the price text. Empty text leaves the card unchanged.
     */
    private void setCardView() {
        Log.d(S_TAG, "setCardView");

        // toString never returns null, so only the length test decides whether a search runs.
        if (actv.getText().toString() != null && actv.getText().toString().length() > 0) {

            for (int itemIndex = 0; itemIndex < mService.getItems().size(); itemIndex++) {

                // Items without a zone or zone list are skipped instead of failing the scan.
                if (mService.getItems().get(itemIndex).getZone() != null &&
                        mService.getItems().get(itemIndex).getZone().getZones() != null)
                    for (int zoneIndex = 0; zoneIndex < mService.getItems().get(itemIndex).getZone().getZones().size(); zoneIndex++) {
                        if (mService.getItems().get(itemIndex).getZone().getZones().get(zoneIndex).getName().equals(actv.getText().toString())) {
                            ((TextView) card.findViewById(R.id.tv_price2)).setText(Utils.doubleToItalianRappresentation(mService.getItems().get(itemIndex).getZone().getZones().get(zoneIndex).getPrice().doubleValue()) + " " + mService.getItems().get(itemIndex).getCurrency());
                            ((TextView) card.findViewById(R.id.tv_title)).setText(mService.getItems().get(itemIndex).getZone().getZones().get(zoneIndex).getName());
                            ((TextView) card.findViewById(R.id.tv_subtitle)).setText(getResources().getString(R.string.tv_durata2) + mService.getItems().get(itemIndex).getDuration().getDescription());

                            card.findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
                            card.findViewById(R.id.tv_price).setVisibility(View.VISIBLE);
                            card.findViewById(R.id.tv_price2).setVisibility(View.VISIBLE);
                            card.findViewById(R.id.tv_subtitle).setVisibility(View.VISIBLE);
                            card.findViewById(R.id.iv_preferiti).setVisibility(View.VISIBLE);
                            // The zone id tag lets the star's click handler find the owning item
                            // and zone.
                            card.findViewById(R.id.iv_preferiti).setTag(R.string.zone_id_tag, mService.getItems().get(itemIndex).getZone().getZones().get(zoneIndex).getId());
                            // Both star tags are set on every match, so the star handler never
                            // reads a missing boolean after the card has been shown.
                            if (isInFavourites(mService.getItems().get(itemIndex).getId(), mService.getItems().get(itemIndex).getZone().getZones().get(zoneIndex).getId())) {
                                ((ImageView) card.findViewById(R.id.iv_preferiti)).setImageResource(R.drawable.star_light_green_full);
                                card.findViewById(R.id.iv_preferiti).setTag(R.string.add_parcheggi_iv_tag_key, true);
                            } else {
                                ((ImageView) card.findViewById(R.id.iv_preferiti)).setImageResource(R.drawable.star_light_green);
                                card.findViewById(R.id.iv_preferiti).setTag(R.string.add_parcheggi_iv_tag_key, false);
                            }

                            // Returning here keeps the hiding code below from running after a
                            // match.
                            return;
                        }
                    }
            }

            // No zone matched. A GONE tv_title is what the buy button checks to refuse a purchase.
            card.findViewById(R.id.tv_title).setVisibility(View.GONE);
            card.findViewById(R.id.iv_preferiti).setVisibility(View.GONE);
            card.findViewById(R.id.tv_subtitle).setVisibility(View.GONE);
            card.findViewById(R.id.tv_price).setVisibility(View.GONE);
            card.findViewById(R.id.tv_price2).setVisibility(View.GONE);
            ((TextView) card.findViewById(R.id.tv_price2)).setText("0 €");
        }
    }

    /**
     * Narrows both ids to int, as putFavouriteService does, and passes null as the third argument
     * the same way.
     */
    private boolean isInFavourites(Long serviceItemId, Long zoneId) {
        return DBHelper.getInstance(getActivity()).isInFavourite(serviceItemId.intValue(), zoneId.intValue(), null);
    }

    /**
     * Passes the info string through Utils.buildAssetUrl under the "info" key and asks the
     * application's current communication listener to open WebViewTutorialFragment with it.
     */
    private void showTutorial(String url) {
        Bundle b = new Bundle();
        b.putString("info", Utils.buildAssetUrl(getActivity(), url));
        GoQuickApplication.getCurrentCommunicationActivityListener().openFragment(WebViewTutorialFragment.class, b);
    }

    /**
     * Suggestions come only from the first item's zones, while setCardView searches every item.
     */
    private void setSuggestions() {
        Log.d(S_TAG, "setSuggestions");
        if (mService == null) {
            mService = ServicesContentManager.getServiceDuferco(getActivity());
        }

        // Without an item list no adapter is set, so the field offers no suggestions.
        if (mService.getItems() == null)
            return;

        if (mService != null && mService.getItems() != null && mService.getItems().size() > 0 && mService.getItems().get(0).getZone() != null &&
                mService.getItems().get(0).getZone().getZones() != null) {

            // One entry per zone, in list order. An empty zone list gives an empty adapter.
            String[] arr = new String[mService.getItems().get(0).getZone().getZones().size()];

            for (int i = 0; i < mService.getItems().get(0).getZone().getZones().size(); i++) {
                arr[i] = mService.getItems().get(0).getZone().getZones().get(i).getName();
            }
            // Uses the platform's one-line dropdown row layout for each suggestion.
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_dropdown_item_1line,
                            arr);

            actv.setAdapter(adapter);
        }
    }

    /**
     * Shared by the four header icons and dispatched by view id. Each icon's tag holds the string
     * from setHeaderImageViews, and a null tag shows the matching toast. Site and info both open
     * the built asset URL in a web fragment.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_sito:
                    if (v.getTag() != null) {
                        GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(Utils.buildAssetUrl(getActivity(), (String) v.getTag()), null);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.toast_message_sito_absent), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.iv_mail:
                    if (v.getTag() != null) {
                        Utils.sendEmail(getActivity(), (String) v.getTag());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.toast_message_mail_absent), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.iv_info:
                    if (v.getTag() != null) {
                        GoQuickApplication.getCurrentCommunicationActivityListener().launchWebFragment(Utils.buildAssetUrl(getActivity(), (String) v.getTag()), null);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.toast_message_info_absent), Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.iv_telefono:
                    if (v.getTag() != null) {
                        Utils.openDialer(getActivity(), (String) v.getTag());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.toast_message_telephone_absent), Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Each of the four icons gets its value as a tag and the shared listener when that service
     * field is non-empty. Otherwise it is hidden with GONE. With no service, nothing changes.
     */
    private void setHeaderImageViews(View view) {

        if (mService == null)
            return;

        if (mService.getWeb() != null && !mService.getWeb().isEmpty()) {
            view.findViewById(R.id.iv_sito).setTag(mService.getWeb());
            view.findViewById(R.id.iv_sito).setOnClickListener(headerClickListener);
        } else {
            view.findViewById(R.id.iv_sito).setVisibility(View.GONE);
        }

        if (mService.getEmail() != null && !mService.getEmail().isEmpty()) {
            view.findViewById(R.id.iv_mail).setTag(mService.getEmail());
            view.findViewById(R.id.iv_mail).setOnClickListener(headerClickListener);
        } else {
            view.findViewById(R.id.iv_mail).setVisibility(View.GONE);
        }

        if (mService.getInfo() != null && !mService.getInfo().isEmpty()) {
            view.findViewById(R.id.iv_info).setTag(mService.getInfo());
            view.findViewById(R.id.iv_info).setOnClickListener(headerClickListener);
        } else {
            view.findViewById(R.id.iv_info).setVisibility(View.GONE);
        }

        if (mService.getTelephone() != null && !mService.getTelephone().isEmpty()) {
            view.findViewById(R.id.iv_telefono).setTag(mService.getTelephone());
            view.findViewById(R.id.iv_telefono).setOnClickListener(headerClickListener);
        } else {
            view.findViewById(R.id.iv_telefono).setVisibility(View.GONE);
        }
    }

}
